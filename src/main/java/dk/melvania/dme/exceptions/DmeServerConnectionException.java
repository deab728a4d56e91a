/*
 * Server exception for a failed server connection: after the parent constructor logs and
 * broadcasts, it calls cancellAllCommands on the global command handler and adds its own user-log
 * line.
 */
package dk.melvania.dme.exceptions;

import dk.melvania.dme.G;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.data.DmeLogger;
import dk.melvania.dmemail.R;

public class DmeServerConnectionException extends DmeServerException {

    private static final long serialVersionUID = -3579168285418551882L;

    public DmeServerConnectionException(Throwable cause) {
        super(GApp.instance.getString(R.string.qtn_G_ERR_SERVER_CONNECTION_ERROR_LONG), cause);
        G.instance.getCommandHandler().cancellAllCommands();
        DmeLogger.userlog("Server connection error");
    }

}
