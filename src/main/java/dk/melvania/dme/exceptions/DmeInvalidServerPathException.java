/*
 * Exception for an invalid server path; its message comes from a localized app string, while the
 * user log gets a fixed English line.
 */
package dk.melvania.dme.exceptions;

import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.data.DmeLogger;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

import java.util.logging.Logger;

public class DmeInvalidServerPathException extends DmeException {
    private static final long serialVersionUID = -6081281994728918088L;

    private static Logger logger = Logger.getLogger(DmeInvalidServerPathException.class.getSimpleName());

    public DmeInvalidServerPathException() {
        // Needs GApp.instance to be set, since the message is read from its string resources and
        // passed through trimEnd with ":".
        super(
            StringUtil.trimEnd(
                GApp.instance.getString(R.string.qtn_server_entry_invalid),
            ":"),
        null,
        logger);
        DmeLogger.userlog("Serverpath is invalid");
    }

}
