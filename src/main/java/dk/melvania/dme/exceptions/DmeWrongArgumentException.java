/*
 * Unchecked exception for an invalid argument, with or without a cause; both constructors hand the
 * message to the base class for SEVERE logging and then copy it to the user log.
 */
package dk.melvania.dme.exceptions;

import dk.melvania.dme.data.DmeLogger;

import java.util.logging.Logger;

public class DmeWrongArgumentException extends DmeException {

    private static final long serialVersionUID = -8244821691702763111L;
    private static Logger logger = Logger.getLogger(DmeWrongArgumentException.class.getSimpleName());

    public DmeWrongArgumentException(String message) {
        super(message, null, logger);
        DmeLogger.userlog(message);
    }

    public DmeWrongArgumentException(String message, Throwable cause) {
        super(message, cause, logger);
        DmeLogger.userlog(message);
    }
}
