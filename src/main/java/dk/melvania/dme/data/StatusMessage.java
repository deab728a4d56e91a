package dk.melvania.dme.data;

import android.app.Activity;
import android.os.Bundle;

import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.ui.ErrorMsgActivity;
import dk.melvania.dme.sysinfo.SysInfoResult;
import dk.melvania.dmemail.R;

/**
 * Status output of the application: the status line (sync progress or error), system
 * notifications and moving to the login screen. The platform part is done by a subclass.
 */
public abstract class StatusMessage {

	/** Clears the status (nothing is running). */
	public static final int STATUS_NONE = 0;
	/** Synchronizing with the server. */
	public static final int STATUS_SYNCHRONIZING = 1;
	/** Connecting to the server. */
	public static final int STATUS_CONNECTING = 2;
	/** Sending attachments. */
	public static final int STATUS_SENDING_ATTACHMENTS = 3;
	/** Downloading a DME update. */
	public static final int STATUS_UPDATING = 4;

	public abstract void setStatus(String newStatus, boolean newIsError, int errorMsgDuration);

	public abstract void setStatus(String newStatus, boolean newIsError);

	/**
	 * A plain progress text (not an error).
	 */
	public void setStatus(String newStatus) {
		setStatus(newStatus, false);
	}

	/**
	 * Shows an error for the given exception or error for 60 seconds.
	 */
	public void setStatus(Throwable e) {
		if (e == null) return;
		String message = e.getMessage();
		if (message == null || message.length() == 0) message = e.toString();
		setStatus(message, true, 60);
	}

	/**
	 * Sets one of the predefined status texts (STATUS_*). 0 clears the status line.
	 */
	public void setStatusById(int statusId) {
		setStatus(getStatusText(statusId), false);
	}

	public static String getStatusText(int statusId) {
		switch (statusId) {
			case STATUS_NONE: return "";
			case STATUS_SYNCHRONIZING: return GApp.instance.getString(R.string.qtn_status_synchronizing);
			case STATUS_CONNECTING: return GApp.instance.getString(R.string.qtn_status_connecting);
			case STATUS_SENDING_ATTACHMENTS: return GApp.instance.getString(R.string.qtn_status_sending_attachments);
			case STATUS_UPDATING: return GApp.instance.getString(R.string.qtn_status_updating);
			default: return "";
		}
	}

	public abstract void resetLastError();

	public abstract void errorMsgStart(ErrorMsgActivity activity);

	public abstract void errorMsgEnd();

	public abstract void raiseSystemNotification(int id, String tickerText, String title, String message, Bundle extras);

	public abstract void clearSystemNotification(int id);

	public abstract void playNewEmailSound();

	public abstract void setSysInfoResult(SysInfoResult result);

	public abstract boolean moveToMainScreenIfNotLoggedIn();

	public abstract boolean moveToMainScreenIfCrashed(Activity activity);

	public abstract void moveToMainScreen();

	public abstract void setLastSyncDate();

	public abstract void setLastSyncEmail();

	public abstract void setLastSyncCalendar();

	public abstract void setLastSyncContact();

	public abstract void setLastSyncTodo();

	public abstract void disableSettingsSave();

	public abstract void snackbar_message(String str);

	public abstract void syncend_status(boolean error, int err_cntr);

	public abstract void updateDesktopActivity();

	public abstract void hideDme();
}
