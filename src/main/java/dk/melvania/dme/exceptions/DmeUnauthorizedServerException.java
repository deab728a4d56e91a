/*
 * Server exception for a refused login, carrying an error code in a final field; it has no cause
 * and adds a fixed user-log line.
 */
package dk.melvania.dme.exceptions;

import dk.melvania.dme.data.DmeLogger;

public class DmeUnauthorizedServerException extends DmeServerException {

    private static final long serialVersionUID = 7743768291383394633L;

    public final int errorCode;

    public DmeUnauthorizedServerException(String message, int errorCode) {
        super(message, null);
        this.errorCode = errorCode;
        DmeLogger.userlog("Unauthorized login");
    }

}
