/*
 * Exception asking for a password change, carrying a numeric code that callers read from the
 * public field; the constructor logs the code both at SEVERE and in the user log.
 */
package dk.melvania.dme.exceptions;

import dk.melvania.dme.data.DmeLogger;

import java.util.logging.Logger;

public class DmeChangePasswordException extends DmeException {
    private static final long serialVersionUID = 440315757074196266L;
    private static Logger logger = Logger.getLogger(DmeChangePasswordException.class.getSimpleName());

    public int code;
    public static int ASK_OLD_PASSWORD = 1;

    public DmeChangePasswordException(int code) {
        super("Change password. Code=" + code, null, logger);
        this.code = code;
        DmeLogger.userlog("Change password error. Code = " + code);
    }

}
