/*
 * Server exception for a wrong signature; both constructors go through the server base, so they
 * also trigger the network broadcast, and both add the same fixed user-log line.
 */
package dk.melvania.dme.exceptions;

import dk.melvania.dme.data.DmeLogger;

public class DmeWrongSignatureServerException extends DmeServerException {

    private static final long serialVersionUID = 1841501087216270406L;

    public DmeWrongSignatureServerException() {
        super("Wrong signature", null);
        DmeLogger.userlog("Wrong server signature");
    }

    public DmeWrongSignatureServerException(String message) {
        super(message, null);
        DmeLogger.userlog("Wrong server signature");
    }
}
