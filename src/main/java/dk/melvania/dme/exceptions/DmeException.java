/*
 * Common base for the app's unchecked exceptions: its constructor swaps a null or empty message
 * for a fallback text, and, when given a logger, logs the message followed by the cause at SEVERE.
 */
package dk.melvania.dme.exceptions;

import dk.melvania.dme.util.StringUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class DmeException extends RuntimeException {

    private static final long serialVersionUID = 6669844019797369179L;

    protected DmeException(String message, Throwable cause, Logger logger) {
        super(StringUtil.isNullOrEmpty(message) ? "An exception occured" : message, cause);
        String msg = message
                + (cause == null ? "" : " " + cause.toString());
        if (logger != null) logger.log(Level.SEVERE, msg);
    }

}
