/*
 * Holds one server-supported boolean that defaults to true and is read through getGCMEnabled.
 */
package dk.melvania.dme.settings;

import java.util.ArrayList;
import java.util.List;

public class NetworkPushSettings extends SettingsCollection {

	/**
	 * The constant name differs from its stored key, which is profile.apn_enable.
	 */
	public static final String PROFILE_GCM_ENABLE = "profile.apn_enable";

	public SettingBoolean getGCMEnabled() {
		return getSettingBoolean(PROFILE_GCM_ENABLE);
	}

	@Override
	protected List<Setting> createSettings() {
		List<Setting> settings = new ArrayList<Setting>();
		Setting s;

		s = new SettingBoolean(PROFILE_GCM_ENABLE, true);
		s.supportedByServer = true;
		settings.add(s);

		return settings;
	}
	
	@Override
	protected int getSettingsCollectionType() {
		return 8;
	}

	@Override
	public boolean supportedFullVersionOnly() {
		return false;
	}
}
