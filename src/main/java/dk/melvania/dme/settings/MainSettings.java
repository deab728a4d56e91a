/*
 * Declares the main profile entries: the device phone number, the server phone number and the
 * server entry point, all server-supported with empty defaults. It also declares six sync-init
 * booleans that default to false and have the server flag off. The getters look each entry up by
 * the same key string used in createSettings, so the two must stay in step.
 */
package dk.melvania.dme.settings;

import java.util.ArrayList;
import java.util.List;

public class MainSettings extends SettingsCollection {

	public static final String PROFILE_SERVER_ENTRY_POINT = "profile.server_entry_point";
	public static final String PROFILE_SERVER_PHONE_NUMBER = "profile.server_phone_number";
	public static final String PROFILE_PHONE_NUMBER = "profile.phone_number";
	/**
	 * Unlike the profile. keys above, these keys are plain uppercase strings with no prefix.
	 */
	public static final String SYNC_INIT_SYSINFO = "SYNC_INIT_SYSINFO";
	public static final String SYNC_INIT_CALENDAR = "SYNC_INIT_CALENDAR";
	public static final String SYNC_INIT_ADDRESSBOOK = "SYNC_INIT_ADDRESSBOOK";
	public static final String SYNC_INIT_EMAIL = "SYNC_INIT_EMAIL";
	public static final String SYNC_INIT_FILE = "SYNC_INIT_FILE";
	public static final String SYNC_INIT_TODO = "SYNC_INIT_TODO";

	public SettingBoolean getSyncInitSysInfo() {
		return getSettingBoolean(SYNC_INIT_SYSINFO);
	}

	public SettingBoolean getSyncInitCalendar() {
		return getSettingBoolean(SYNC_INIT_CALENDAR);
	}

	public SettingBoolean getSyncInitAddressBook() {
		return getSettingBoolean(SYNC_INIT_ADDRESSBOOK);
	}

	public SettingBoolean getSyncInitEmail() {
		return getSettingBoolean(SYNC_INIT_EMAIL);
	}

	public SettingBoolean getSyncInitFile() {
		return getSettingBoolean(SYNC_INIT_FILE);
	}

	public SettingBoolean getSyncInitToDo() {
		return getSettingBoolean(SYNC_INIT_TODO);
	}
	
	/**
	 * InitialExternalMdmSettings reads this value and treats an empty one as unconfigured. Only in
	 * that case does it write a URL built from the configuration URI.
	 */
	public SettingString getServerUrl() {
		return getSettingString(PROFILE_SERVER_ENTRY_POINT);
	}
	
	public SettingString getServerPhoneNumber() {
		return getSettingString(PROFILE_SERVER_PHONE_NUMBER);
	}
	
	public SettingString getPhoneNumber() {
		return getSettingString(PROFILE_PHONE_NUMBER);
	}
	
	@Override
	protected List<Setting> createSettings() {
		List<Setting> settings = new ArrayList<Setting>();

		Setting s;

		s = new SettingString(PROFILE_PHONE_NUMBER, "");
		s.supportedByServer = true;
		settings.add(s);
		
		s = new SettingString(PROFILE_SERVER_PHONE_NUMBER, "");
		s.supportedByServer = true;
		settings.add(s);
		
		s = new SettingString(PROFILE_SERVER_ENTRY_POINT, "");
		s.supportedByServer = true;
		settings.add(s);
		
		s = new SettingBoolean(SYNC_INIT_SYSINFO, false);
		s.supportedByServer = false;
		settings.add(s);

		s = new SettingBoolean(SYNC_INIT_FILE, false);
		s.supportedByServer = false;
		settings.add(s);

		s = new SettingBoolean(SYNC_INIT_CALENDAR, false);
		s.supportedByServer = false;
		settings.add(s);

		s = new SettingBoolean(SYNC_INIT_ADDRESSBOOK, false);
		s.supportedByServer = false;
		settings.add(s);

		s = new SettingBoolean(SYNC_INIT_EMAIL, false);
		s.supportedByServer = false;
		settings.add(s);

		s = new SettingBoolean(SYNC_INIT_TODO, false);
		s.supportedByServer = false;
		settings.add(s);

		return settings;
	}

	@Override
	protected int getSettingsCollectionType() {
		return 1;
	}

	@Override
	public boolean supportedFullVersionOnly() {
		// return true if all settings in collection are hidden from free users
		return false;
	}
}
