package dk.melvania.dme.android.ui;

/**
 * Implemented by the activities that show the DME status (progress, status text) and want to be
 * notified about it. StatusMessageAndroid looks for the current activity of this type.
 */
public interface IActivityStatusNotification {
	/**
	 * @return true if the activity shows the status (and requests the window features for it)
	 */
	public boolean isSupported();
}
