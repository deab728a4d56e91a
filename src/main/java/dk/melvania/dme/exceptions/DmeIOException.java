/*
 * Unchecked exception for input/output failures, with or without a cause; both constructors log
 * through the base class at SEVERE and then write the message to the user log.
 */
package dk.melvania.dme.exceptions;

import dk.melvania.dme.data.DmeLogger;

import java.util.logging.Logger;

public class DmeIOException extends DmeException {
    private static final long serialVersionUID = -1360568159795052136L;
    private static Logger logger = Logger.getLogger(DmeIOException.class.getSimpleName());

    public DmeIOException(String message) {
        super(message, null, logger);
        DmeLogger.userlog(message);
    }

    public DmeIOException(String message, Throwable cause) {
        super(message, cause, logger);
        DmeLogger.userlog(message);
    }
}
