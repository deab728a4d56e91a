/*
 * Exception for data the server rejected; the message is logged at SEVERE unchanged and to the
 * user log with a server data error prefix.
 */
package dk.melvania.dme.exceptions;

import dk.melvania.dme.data.DmeLogger;

import java.util.logging.Logger;

public class DmeRejectedException extends DmeException {

    private static final long serialVersionUID = 689573422980132279L;
    private static Logger logger = Logger.getLogger(DmeRejectedException.class.getSimpleName());

    public DmeRejectedException(String message) {
        super(message, null, logger);
        DmeLogger.userlog("Server data error: " + message);
    }
}
