/*
 * Holds the key strings used with the app's two private SharedPreferences files, DME and
 * DME_ENCRYPTED, and static accessors that open them through GApp.instance. Callers read and write
 * values under these keys directly, so renaming a key orphans any value already stored under the
 * old one.
 */
package dk.melvania.dme.android.data;

import android.content.SharedPreferences;

public final class DmePreferences {
    public static final String CALENDAR_LAST_VIEW="CALENDAR_LAST_VIEW";
    public static final String CALENDAR_ALARMS="CALENDAR_ALARMS";

    public static final String LAST_SKIN_CHECK_DATE="LAST_SKIN_CHECK_DATE";
    public static final String WIRELESS_CONNECTION_TRAFFIC="WIRELESS_CONNECTION_TRAFFIC";
    public static final String LAST_SYNC_DATE="LAST_SYNC_DATE";
    public static final String SERVER_VERSION="SERVER_VERSION";
    public static final String DME_VERSION="DME_VERSION";
    public static final String LAST_SYNC_CALENDAR="LAST_SYNC_CALENDAR";
	public static final String LAST_SYNC_TODO="LAST_SYNC_TODO";
	public static final String LAST_SYNC_CONTACT="LAST_SYNC_CONTACT";
	public static final String LAST_SYNC_EMAIL="LAST_SYNC_EMAIL";
	public static final String ATTACHMENT_FILE_FORMAT = "ATTACHMENT_FILE_FORMAT";
	public static final String OOF_START="DME_OOF_START";
    public static final String OOF_END="DME_OOF_END";
	public static final String OOF_REPLY="DME_OOF_REPLY";
	public static final String OOF_ENABLE="DME_OOF_ENABLED";
	public static final String APP_DISABLED="APP_DISABLED";

    /**
     * This key contains spaces, unlike the others, and must stay exactly as written to find stored
     * values.
     */
    public static final String GCM_DEVICE_TOKEN ="GCM Device Token";
    public static final String GCM_BACKOFF_TIME ="GCM_BACKOFF_TIME";
    public static final String APPLY_ALL_FOLDERS="APPLY_ALL_FOLDERS";

	private static final String PREFERENCES="DME";
	/**
	 * Both files are opened with MODE_PRIVATE; this class does not itself encrypt anything written
	 * to either.
	 */
	private static final String PREFERENCES_ENCRYPTED="DME_ENCRYPTED";

    public static SharedPreferences getDmePreferences() {
		return GApp.instance.getSharedPreferences(PREFERENCES, GApp.MODE_PRIVATE);
	}

	public static SharedPreferences getDmePreferencesEncrypted() {
		return GApp.instance.getSharedPreferences(PREFERENCES_ENCRYPTED, GApp.MODE_PRIVATE);
	}

	/**
	 * Empties both files; commit writes each one synchronously before returning.
	 */
	public void clear() {
		getDmePreferences().edit().clear().commit();
		getDmePreferencesEncrypted().edit().clear().commit();
	}
}
