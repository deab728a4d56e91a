/*
 * Server exception for a conflict, using the localized long connection-error string as its
 * message; after the parent logs and broadcasts, it calls cancellAllCommands on the global command
 * handler and adds a user-log line.
 */
package dk.melvania.dme.exceptions;

import dk.melvania.dme.G;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.data.DmeLogger;
import dk.melvania.dmemail.R;

public class DmeServerConflictException extends DmeServerException {

    private static final long serialVersionUID = 3579168285418551882L;

    public DmeServerConflictException(Throwable cause) {
        super(GApp.instance.getString(R.string.qtn_G_ERR_SERVER_CONNECTION_ERROR_LONG), cause);
        G.instance.getCommandHandler().cancellAllCommands();
        DmeLogger.userlog("Server conflict error");
    }

}
