package dk.melvania.dme.settings;

import java.util.ArrayList;
import java.util.List;

/**
 * User interface settings: what the Back key does on the login screen and on the desktop, and the
 * screen shown after login.
 */
public class DmeUISettings extends SettingsCollection {

	public static final String PROFILE_LOGIN_CLOSE_KEY = "profile.login_close_key";
	public static final String PROFILE_DESKTOP_CLOSE_KEY = "profile.desktop_close_key";
	public static final String PROFILE_LOGIN_TO = "profile.login_to";

	/**
	 * 1: Back on the login screen goes to the home screen; otherwise DME exits.
	 */
	public SettingInt getLoginCloseKey() {
		return getSettingInt(PROFILE_LOGIN_CLOSE_KEY);
	}

	/**
	 * 1: Back on the desktop goes to the home screen; otherwise DME logs out.
	 */
	public SettingInt getDesktopCloseKey() {
		return getSettingInt(PROFILE_DESKTOP_CLOSE_KEY);
	}

	/**
	 * The screen opened after login: 0 the desktop, other values a module of the desktop.
	 */
	public SettingInt getLoginTo() {
		return getSettingInt(PROFILE_LOGIN_TO);
	}

	@Override
	protected List<Setting> createSettings() {
		List<Setting> list = new ArrayList<Setting>();
		Setting s;

		s = new SettingInt(PROFILE_LOGIN_CLOSE_KEY, 1);
		s.supportedByServer = true;
		list.add(s);

		s = new SettingInt(PROFILE_DESKTOP_CLOSE_KEY, 1);
		s.supportedByServer = true;
		list.add(s);

		s = new SettingInt(PROFILE_LOGIN_TO, 0);
		s.supportedByServer = true;
		list.add(s);

		return list;
	}

	@Override
	protected int getSettingsCollectionType() {
		return 16;
	}
}
