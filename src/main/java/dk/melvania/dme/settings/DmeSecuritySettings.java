package dk.melvania.dme.settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Security settings of the DME client: auto logout, the user name on the login screen, password
 * change and the clipboard.
 */
public class DmeSecuritySettings extends SettingsCollection {

	public static final String PROFILE_LOGOUT_TIME = "profile.logout_time";
	public static final String PROFILE_DISPLAY_USERNAME_ON_LOGIN = "profile.display_username_on_login";
	public static final String PROFILE_ALLOW_CHANGE_PASSWORD = "profile.allow_change_password";
	public static final String PROFILE_ALLOW_COPY_PASTE = "profile.allow_copy_paste";

	/**
	 * Minutes of inactivity before the user is logged out. 0 or less never logs out.
	 */
	public SettingInt getLogOutTime() {
		return getSettingInt(PROFILE_LOGOUT_TIME);
	}

	public SettingBoolean getDisplayUsernameOnLogin() {
		return getSettingBoolean(PROFILE_DISPLAY_USERNAME_ON_LOGIN);
	}

	public SettingBoolean getAllowChangePassword() {
		return getSettingBoolean(PROFILE_ALLOW_CHANGE_PASSWORD);
	}

	public SettingBoolean getAllowCopyPasteFlag() {
		return getSettingBoolean(PROFILE_ALLOW_COPY_PASTE);
	}

	@Override
	protected List<Setting> createSettings() {
		List<Setting> list = new ArrayList<Setting>();
		Setting s;

		s = new SettingInt(PROFILE_LOGOUT_TIME, 10);
		s.supportedByServer = true;
		s.supportsMinMax = true;
		s.valueMin = "0";
		s.valueMax = "1440";
		list.add(s);

		s = new SettingBoolean(PROFILE_DISPLAY_USERNAME_ON_LOGIN, true);
		s.supportedByServer = true;
		list.add(s);

		s = new SettingBoolean(PROFILE_ALLOW_CHANGE_PASSWORD, true);
		s.supportedByServer = true;
		list.add(s);

		s = new SettingBoolean(PROFILE_ALLOW_COPY_PASTE, true);
		s.supportedByServer = true;
		list.add(s);

		return list;
	}

	@Override
	protected int getSettingsCollectionType() {
		return 10;
	}
}
