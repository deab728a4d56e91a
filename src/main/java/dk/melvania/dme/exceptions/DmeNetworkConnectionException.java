/*
 * Exception for a failed network connection, optionally wrapping its cause; besides SEVERE and
 * user logging, it sends a local broadcast with the action network_connection_exception so that
 * registered components in the app can react.
 */
package dk.melvania.dme.exceptions;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import dk.melvania.dme.android.data.DmeLifecycleHandler;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.data.DmeLogger;

import java.util.logging.Logger;

public class DmeNetworkConnectionException extends DmeException {

    private static final long serialVersionUID = -1630761411069309389L;
    private static Logger logger = Logger.getLogger(DmeNetworkConnectionException.class.getSimpleName());

    public DmeNetworkConnectionException() {
        // Delegates with a null cause, so the logged text is just the fixed message.
        this(null);
    }

    public DmeNetworkConnectionException(Throwable cause) {
        super("Network connection error", cause, logger);
        DmeLogger.userlog("Network connection error");

        // Notify the UI only while the app is visible
        if (DmeLifecycleHandler.isApplicationInForeground()) {
            LocalBroadcastManager.getInstance(GApp.instance.getApplicationContext())
                .sendBroadcast(new Intent("network_connection_exception"));
        }
    }

}
