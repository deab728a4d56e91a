/*
 * Declares the general profile settings as typed entries keyed by string. Each entry is built once
 * in createSettings with a default value and flags, and is read back through getters that look it
 * up by the same key through the SettingsCollection helpers. For several entries, the
 * server-supported flag depends on runtime state: the isFullVersion flag, the Android API level,
 * or a stored server version checked by isVersionAtLeast. updateSettings overwrites both time zone
 * entries with the device's current zone.
 */
package dk.melvania.dme.settings;

import dk.melvania.dme.G;
import dk.melvania.dme.android.data.DmePreferences;
import dk.melvania.dme.data.LanguageUtil;
import dk.melvania.dme.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.List;

public class GeneralSettings extends SettingsCollection {

	// Connection timeout for the server
	private static final int serverTimeOut = 1200;
	
	/**
	 * The stored keys are these strings, not the constant names. For example, PROFILE_APPBOX_PATH
	 * maps to profile.g_on_entry_point and PROFILE_STARTUP_SYNC maps to profile.run_upon_startup.
	 * Changing a string changes the entry that both the getter and createSettings refer to.
	 */
	public static final String PROFILE_CLIENT_LANGUAGE = "profile.client_language";
	public static final String PROFILE_LAUNCH_DME_ON_STARTUP = "profile.launch_dme_on_startup";
	public static final String PROFILE_DME_UPDATE_URL = "profile.dme_update_url";
	public static final String PROFILE_SIM_CHANGE_FLUSH = "profile.sim_change_flush";
	public static final String PROFILE_GPRS_TIMEOUT = "profile.gprs_timeout";
	public static final String PROFILE_REQUIRE_TRUSTED_CERTIFICATE = "profile.require_trusted_certificate"; 
	public static final String PROFILE_DME_TIMEZONE = "profile.dme_timezone";
	public static final String PROFILE_DME_PHONE_TIMEZONE = "profile.phone_timezone";
	public static final String PROFILE_USER_NAME = "profile.user_name";
	
	public static final String COLLABORATION_USER_NAMES = "collaboration.user_names";
	public static final String COLLABORATION_USER_EMAIL = "collaboration.user_email";
	
	public static final String PROFILE_STARTUP_SYNC = "profile.run_upon_startup";
	public static final String PROFILE_WHITELIST_FILE_TYPES = "profile.whitelist_file_types";
	public static final String PROFILE_VOIP_APPS = "profile.voip_apps";
	public static final String PROFILE_HIDDEN_ALLOW_NON_ENROLLED_MDM = "profile.allow_non_enrolled_mdm";
	public static final String PROFILE_APPBOX_HARDWARE_ACCELERATION = "profile.appbox_hardware_acceleration";
	public static final String PROFILE_RENVAREN_ALLOW_PRINTING = "profile.renvaren_allow_printing";
	public static final String PROFILE_ALLOW_HTML_CONTENT = "profile.allow_html_content";
	public static final String PROFILE_APPBOX_PATH = "profile.g_on_entry_point";
	public static final String PROFILE_APPBOX_ENABLE = "profile.appbox_enable";
	public static final String PROFILE_RENVAREN_ALLOW_EDITING = "profile.renvaren_allow_editing";
	public static final String PROFILE_RENVAREN_ENABLE = "profile.renvaren_enable";
	public static final String PROFILE_INITIAL_IMPORT_ACTION = "profile.initial_import_action";
	/**
	 * This key is private, unlike the others, so code outside this class reaches the entry only
	 * through getIMSI.
	 */
	private static final String PROFILE_IMSI = "profile.imsi";
	
	/**
	 * Static and mutable, so it is a single value for the whole process rather than a stored
	 * setting, and it starts false when the class loads.
	 */
	public static boolean certificateAutoAccept = false;
	
	public SettingString getUserName() {
		return getSettingString(PROFILE_USER_NAME);
	}
	
	public SettingBoolean getRequireTrustedCertificate() {
		return getSettingBoolean(PROFILE_REQUIRE_TRUSTED_CERTIFICATE);
	}
	
	public SettingString getDmeUpdateUrl() {
		return getSettingString(PROFILE_DME_UPDATE_URL);
	}
	
	public SettingString getLanguage() {
		return getSettingString(PROFILE_CLIENT_LANGUAGE);
	}
	
	public SettingBoolean getLaunchDmeOnStartup() {
		return getSettingBoolean(PROFILE_LAUNCH_DME_ON_STARTUP);
	}
	
	public SettingInt getSimChangeAction() {
		return getSettingInt(PROFILE_SIM_CHANGE_FLUSH);
	}
	
	public SettingString getIMSI() {
		return getSettingString(PROFILE_IMSI);	
	}
	
	/**
	 * True whenever the GPRS timeout is positive. That entry defaults to 1, so a profile that
	 * never changes it returns true here, while 0 or a negative value returns false.
	 */
	public boolean disconnectAfterSync() {
		return getGprsTimeout().getValue() > 0;
	}
	
	public SettingInt getGprsTimeout() {
		return getSettingInt(PROFILE_GPRS_TIMEOUT);
	}
	
	public SettingString getDmeTimeZone() {
		return getSettingString(PROFILE_DME_TIMEZONE);
	}
	
	public SettingString getDmePhoneTimeZone() {
		return getSettingString(PROFILE_DME_PHONE_TIMEZONE);
	}
	
	public SettingString getCollaborationUserEmail() {
		return getSettingString(COLLABORATION_USER_EMAIL);
	}
	
	public SettingString getCollaborationUserNames() {
		return getSettingString(COLLABORATION_USER_NAMES);
	}
	
	public SettingInt getInitialImportAction() {
		return getSettingInt(PROFILE_INITIAL_IMPORT_ACTION);
	}
	
	public SettingBoolean getRenvarenEnabled() {
		return getSettingBoolean(PROFILE_RENVAREN_ENABLE);
	}
	
	public SettingBoolean getRenvarenEditingAllowed() {
		return getSettingBoolean(PROFILE_RENVAREN_ALLOW_EDITING);
	}
	
	public SettingBoolean getAppBoxEnabled() {
		return getSettingBoolean(PROFILE_APPBOX_ENABLE);
	}
	
	public SettingString getAppBoxPath() {
		return getSettingString(PROFILE_APPBOX_PATH);
	}
	
	public SettingBoolean getAllowHtmlContent() {
		return getSettingBoolean(PROFILE_ALLOW_HTML_CONTENT);
	}
	
	public SettingBoolean getRenvarenPrintingAllowed() {
		return getSettingBoolean(PROFILE_RENVAREN_ALLOW_PRINTING);
	}

	public SettingBoolean getAppBoxHardwareAcceleration() {
		return getSettingBoolean(PROFILE_APPBOX_HARDWARE_ACCELERATION);		
	}
	
	public SettingString getVoipApps() {
		return getSettingString(PROFILE_VOIP_APPS);
	}
	
	public SettingString getWhitelistFileTypes() {
		return getSettingString(PROFILE_WHITELIST_FILE_TYPES);
	}

	public SettingInt getStartupSync() {
		return getSettingInt(PROFILE_STARTUP_SYNC);
	}
	
	@Override
	public void updateSettings() {
		String zone = DateTimeUtil.getTimeZoneID();		
		getDmeTimeZone().setValue(zone);
		getDmePhoneTimeZone().setValue(zone);
	}
	
	@Override
	protected List<Setting> createSettings() {
		// Entries are appended one by one to a fresh list, and this is the order handed back to
		// the base class.
		List<Setting> settings = new ArrayList<Setting>();
		Setting s;
		
		s = new SettingString(PROFILE_DME_UPDATE_URL, "");
		s.supportedByServer = true;
		settings.add(s);
		
		s = new SettingString(PROFILE_CLIENT_LANGUAGE, LanguageUtil.getLanguageSupportedByDme());
		s.supportedByServer = true;
		settings.add(s);
		
		s = new SettingInt(PROFILE_SIM_CHANGE_FLUSH, 0);
		s.supportedByServer = true;
		settings.add(s);
		
		s = new SettingString(PROFILE_IMSI, "");
		s.supportedByServer = false;
		settings.add(s);
		
		// Server support follows the isFullVersion flag here, while the user name entry below
		// takes the negated value, so exactly one of the two is server-supported.
		s = new SettingBoolean(PROFILE_LAUNCH_DME_ON_STARTUP, true);
		s.supportedByServer = G.instance.isFullVersion;
		settings.add(s);
		
		s = new SettingInt(PROFILE_GPRS_TIMEOUT, 1);
		s.supportedByServer = false;
		settings.add(s);
		
		s = new SettingBoolean(PROFILE_REQUIRE_TRUSTED_CERTIFICATE, false);
		s.supportedByServer = false;
		// This entry is both off for the server and hidden, whereas the MDM entry further down is
		// hidden but still server-supported.
		s.block.setHidden();
		settings.add(s);
		
		s = new SettingString(PROFILE_USER_NAME, "");
		s.supportedByServer = !G.instance.isFullVersion;
		settings.add(s);
		
		// One zone lookup feeds both defaults, so the DME and phone zone entries start equal, the
		// same state updateSettings later restores.
		String zone = DateTimeUtil.getTimeZoneID();
		s = new SettingString(PROFILE_DME_TIMEZONE, zone);
		s.supportedByServer = true;
		settings.add(s);
		
		s = new SettingString(PROFILE_DME_PHONE_TIMEZONE, zone);
		s.supportedByServer = true;
		settings.add(s);
		
		s = new SettingString(COLLABORATION_USER_EMAIL, "");
		s.supportedByServer = true;
		settings.add(s);
		
		s = new SettingString(COLLABORATION_USER_NAMES, "");
		s.supportedByServer = true;
		settings.add(s);	
		
		s = new SettingInt(PROFILE_INITIAL_IMPORT_ACTION, 0);
		// The server version is read from stored preferences once per call of this method. A
		// stored 3.6 or 4.0 turns server support on, while 3.5 leaves it off.
		String serverVersion = DmePreferences.getDmePreferences().getString("SERVER_VERSION", "");
		s.supportedByServer = isVersionAtLeast(serverVersion, 3, 6);
		s.block.setHidden();
		settings.add(s);
		
		s = new SettingBoolean(PROFILE_RENVAREN_ENABLE, false);
		s.supportedByServer = true;
		settings.add(s);
		
		s = new SettingBoolean(PROFILE_RENVAREN_ALLOW_EDITING, false);
		s.supportedByServer = true;
		settings.add(s);

		s = new SettingBoolean(PROFILE_APPBOX_ENABLE, false);
		// Both app box entries are server-supported only on API level 15 or higher. On lower
		// levels they are still created with their defaults.
		if (android.os.Build.VERSION.SDK_INT >= 15) {
			s.supportedByServer = true;
		} else {
			s.supportedByServer = false;
		}
		settings.add(s);
		
		s = new SettingString(PROFILE_APPBOX_PATH, "");
		if (android.os.Build.VERSION.SDK_INT >= 15) {
			s.supportedByServer = true;
		} else {
			s.supportedByServer = false;
		}
		settings.add(s);
		
		s = new SettingBoolean(PROFILE_ALLOW_HTML_CONTENT, true);
		s.supportedByServer = true;
		settings.add(s);
		
		s = new SettingBoolean(PROFILE_RENVAREN_ALLOW_PRINTING, false);
		s.supportedByServer = true;
		settings.add(s);
		
		s = new SettingBoolean(PROFILE_APPBOX_HARDWARE_ACCELERATION, false);
		s.supportedByServer = false;
		settings.add(s);
		
		s = new SettingBoolean(PROFILE_HIDDEN_ALLOW_NON_ENROLLED_MDM, true);
		s.supportedByServer = true;
		s.block.setHidden();
		settings.add(s);
		
		s = new SettingString(PROFILE_VOIP_APPS, "");
		s.supportedByServer = true;
		settings.add(s);
		
		s = new SettingString(PROFILE_WHITELIST_FILE_TYPES, "");
		s.supportedByServer = true;
		settings.add(s);
		
		s = new SettingInt(PROFILE_STARTUP_SYNC, 1);
		s.supportedByServer = true;
		settings.add(s);
		return settings;
	}
	
	public static int getServerTimeout() {
		return serverTimeOut;
	}
	
	public static boolean isVersionAtLeast(String version, int major, int minor) {
		// The version must be non-null, because trim is called on it directly. Each of the first
		// two dot-separated parts is cut to its leading digits before parsing, so 3.6.1 gives 3
		// and 6 and 3.5b gives 3 and 5. A missing minor part counts as 0.
		String[] parts = version.trim().split("\\.");
		try {
			int vMajor = Integer.parseInt(parts[0].replaceAll("^(\\d*).*$", "$1"));
			int vMinor = parts.length > 1 ? Integer.parseInt(parts[1].replaceAll("^(\\d*).*$", "$1")) : 0;
			// The majors decide when they differ, and only equal majors fall through to the minor
			// test. Comparing numerically ranks 10.0 above 3.6, which a plain string comparison
			// would not.
			return vMajor != major ? vMajor > major : vMinor >= minor;
		} catch (NumberFormatException e) {
			return version.compareTo(major + "." + minor) >= 0;
		}
	}
	
	@Override
	protected int getSettingsCollectionType() {
		return 7;
	}

	@Override
	public boolean supportedFullVersionOnly() {
		// return true if all settings in collection are hidden from free users
		return false;
	}
}
