/*
 * Exception for security failures with an optional message and cause; unlike its siblings it
 * writes nothing to the user log, and each constructor looks up its logger by class name when
 * called.
 */
package dk.melvania.dme.exceptions;

import java.util.logging.Logger;

public class DmeSecurityException extends DmeException {

    private static final long serialVersionUID = -886908875005639383L;

    public DmeSecurityException() {
        super("Security exception", null, Logger.getLogger(DmeSecurityException.class.getSimpleName()));
    }

    public DmeSecurityException(String message) {
        super(message, null, Logger.getLogger(DmeSecurityException.class.getSimpleName()));
    }

    public DmeSecurityException(String message, Exception cause) {
        super(message, cause, Logger.getLogger(DmeSecurityException.class.getSimpleName()));
    }

}
