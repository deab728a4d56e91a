/*
 * Base for server-side failures: the constructor logs the message at SEVERE and to the user log,
 * then always sends a local broadcast with action network_connection_exception, whether or not the
 * app is in the foreground.
 */
package dk.melvania.dme.exceptions;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.data.DmeLogger;

import java.util.logging.Logger;

public class DmeServerException extends DmeException {


	private static final long serialVersionUID = -1181949167833422534L;
	private static Logger logger = Logger.getLogger(DmeServerException.class.getSimpleName());

    public DmeServerException(String message, Throwable cause) {
		super(message, cause,logger);
		DmeLogger.userlog(message);

		LocalBroadcastManager.getInstance(GApp.instance.getApplicationContext())
				.sendBroadcast(new Intent("network_connection_exception"));
    }

}
