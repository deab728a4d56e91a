/*
 * Exception for functionality that is not implemented; the caller's message goes to the SEVERE log
 * as is and to the user log wrapped in an explanatory prefix.
 */
package dk.melvania.dme.exceptions;

import dk.melvania.dme.data.DmeLogger;

import java.util.logging.Logger;

public class DmeNotImplementedException extends DmeException {
    private static final long serialVersionUID = 765489670279661617L;
    private static Logger log = Logger.getLogger(DmeNotImplementedException.class.getSimpleName());

    public DmeNotImplementedException(String message) {
        super(message, null, log);
        DmeLogger.userlog("Error: not implemented functionality (" + message + ")");

    }

}
