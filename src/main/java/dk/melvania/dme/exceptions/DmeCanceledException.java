/*
 * Exception for a process the user cancelled; each constructor passes its message to the base
 * class, which logs it at SEVERE, and then repeats it in the user log.
 */
package dk.melvania.dme.exceptions;

import dk.melvania.dme.data.DmeLogger;

import java.util.logging.Logger;

public class DmeCanceledException extends DmeException {
    private static final long serialVersionUID = -1431341041099143398L;
    private static Logger logger = Logger.getLogger(DmeCanceledException.class.getSimpleName());

    public DmeCanceledException() {
        super("Process cancelled by user", null, logger);
        DmeLogger.userlog("Process cancelled by user");
    }

    public DmeCanceledException(String message) {
        super(message, null, logger);
        DmeLogger.userlog(message);
    }
}
