package dk.melvania.dme.settings;

import java.util.ArrayList;
import java.util.List;

/**
 * General sync settings of the server profile.
 */
public class SyncSettings extends SettingsCollection {

	public static final String PROFILE_SYNC_MAX_ITEMS = "profile.sync_max_items";

	@Override
	protected List<Setting> createSettings() {
		List<Setting> list = new ArrayList<Setting>();
		Setting s = new SettingInt(PROFILE_SYNC_MAX_ITEMS, 50);
		s.supportedByServer = true;
		s.supportsMinMax = true;
		list.add(s);
		return list;
	}

	@Override
	protected int getSettingsCollectionType() {
		return 12;
	}

	@Override
	public boolean supportedFullVersionOnly() {
		return false;
	}
}
