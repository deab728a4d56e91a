package dk.melvania.dme.settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings for contact sync.
 */
public class ContactSettings extends SettingsCollection {

	public static final String PROFILE_CONTACT_SYNC_ENABLE = "profile.contact_sync_enable";
	public static final String PROFILE_CONTACT_SECURITY_MODE = "profile.contact_security_mode";
	public static final String PROFILE_CONTACT_AUTO_DOWNLOAD_PICTURES = "profile.contact_auto_download_pictures";
	public static final String CONTACT_SORT_ORDER = "ContactSortOrder";

	public SettingBoolean getSyncEnabled() {
		return getSettingBoolean(PROFILE_CONTACT_SYNC_ENABLE);
	}

	/**
	 * Where the contacts are kept (AddressbookRouter): 0 open (the phone's own address book),
	 * 1 mixed, 2 secure (DME only).
	 */
	public SettingInt getSecurityMode() {
		return getSettingInt(PROFILE_CONTACT_SECURITY_MODE);
	}

	/**
	 * 0 shows "first name last name", 1 shows "last name first name".
	 */
	public SettingInt getSortOrder() {
		return getSettingInt(CONTACT_SORT_ORDER);
	}

	public SettingBoolean getAutoDlContactPicturesEnabled() {
		return getSettingBoolean(PROFILE_CONTACT_AUTO_DOWNLOAD_PICTURES);
	}

	@Override
	protected List<Setting> createSettings() {
		List<Setting> list = new ArrayList<Setting>();
		Setting s;

		s = new SettingBoolean(PROFILE_CONTACT_SYNC_ENABLE, true);
		s.supportedByServer = true;
		list.add(s);

		s = new SettingInt(PROFILE_CONTACT_SECURITY_MODE, 2);
		s.supportedByServer = true;
		list.add(s);

		s = new SettingBoolean(PROFILE_CONTACT_AUTO_DOWNLOAD_PICTURES, true);
		s.supportedByServer = true;
		list.add(s);

		// Local setting, not part of the server profile
		s = new SettingInt(CONTACT_SORT_ORDER, 0);
		list.add(s);

		return list;
	}

	@Override
	protected int getSettingsCollectionType() {
		return 3;
	}
}
