package dk.melvania.dme.settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of adaptive push: the server pushes only while the phone is in use.
 */
public class AdaptivePushSettings extends SettingsCollection {

	public static final String PROFILE_ADAPTIVE_PUSH_ENABLE = "profile.adaptive_push_enable";

	@Override
	protected List<Setting> createSettings() {
		List<Setting> list = new ArrayList<Setting>();
		Setting s = new SettingBoolean(PROFILE_ADAPTIVE_PUSH_ENABLE, false);
		s.supportedByServer = true;
		list.add(s);
		return list;
	}

	@Override
	protected int getSettingsCollectionType() {
		return 21;
	}

	@Override
	public boolean supportedFullVersionOnly() {
		return false;
	}
}
