/*
 * Runs an inactivity logout timer. start arms a one-shot task on the device timer that clears
 * decrypted attachments and returns to the main screen. stop cancels the task, but it logs out at
 * once if the interval has already passed. timerStartTimeMs is -1 whenever no timer is armed.
 */
package dk.melvania.dme.android.service;

import dk.melvania.dme.G;
import dk.melvania.dme.data.Attachment;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogoutTimer {
	
	private static final String ACTION_LOGOUT = "DME_ACTION_LOGOUT";

	private long timerStartTimeMs = -1;
	private long logoutInteravalMs = -1;
	
	private Logger logger = Logger.getLogger(LogoutTimer.class.getSimpleName());
	
	public void stop() {

		if(timerStartTimeMs > 0 && logoutInteravalMs > 0) {
			
			// Covers the case where the interval has passed but the scheduled Runnable has not
			// run. If it had run, it would have reset timerStartTimeMs to -1, so logout cannot
			// happen twice.
			if(System.currentTimeMillis() - timerStartTimeMs > logoutInteravalMs) {
				//Time passed logout interval while stopped so do the action now
				Attachment.clearDecrypted("LogoutTimer");
				logger.log(Level.INFO, "Moving to main screen (stamina)");
				G.instance.getStatus().moveToMainScreen();
			}
		}
		
		G.instance.getDeviceTimer().cancel(ACTION_LOGOUT);
		timerStartTimeMs = -1;
	}
	
	public void start() {
		// The setting is in minutes, so 5 gives 300000 ms. Using 60L makes the multiplication
		// long.
		logoutInteravalMs =  G.instance.getSettings().getSecurity().getLogOutTime().getValue() * 60L * 1000L;
		
		// A zero or negative setting turns auto-logout off and cancels any pending task.
		if(logoutInteravalMs <= 0) {
			G.instance.getDeviceTimer().cancel(ACTION_LOGOUT);
			timerStartTimeMs = -1;
		} else {
			timerStartTimeMs = System.currentTimeMillis();
			// Scheduling under the same ACTION_LOGOUT key each time start is called.
			G.instance.getDeviceTimer().schedule(ACTION_LOGOUT, new Runnable() {
				public void run() {
					timerStartTimeMs = -1;
					Attachment.clearDecrypted("LogoutTimer");
					logger.log(Level.INFO, "Moving to main screen (autologout)");
					G.instance.getStatus().moveToMainScreen();
				}
			}, logoutInteravalMs);
		}
	}
}
