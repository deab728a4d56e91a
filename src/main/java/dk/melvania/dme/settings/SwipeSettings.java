package dk.melvania.dme.settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings for unlocking with a swipe pattern.
 */
public class SwipeSettings extends FastunlockSettings {

	public static final String PROFILE_SWIPE_ENABLE = "profile.swipe_enable";
	public static final String PROFILE_SWIPE_MIN_LENGTH = "profile.swipe_min_length";

	public SettingBoolean getSwipeEnabled() {
		return getSettingBoolean(PROFILE_SWIPE_ENABLE);
	}

	/**
	 * The least number of tiles a swipe pattern must pass.
	 */
	public SettingInt getSwipeMinLength() {
		return getSettingInt(PROFILE_SWIPE_MIN_LENGTH);
	}

	@Override
	protected List<Setting> createSettings() {
		List<Setting> list = new ArrayList<Setting>();
		Setting s;

		s = new SettingBoolean(PROFILE_SWIPE_ENABLE, true);
		s.supportedByServer = true;
		list.add(s);

		s = new SettingInt(PROFILE_SWIPE_MIN_LENGTH, 4);
		s.supportedByServer = true;
		s.supportsMinMax = true;
		list.add(s);

		s = new SettingInt(PROFILE_PINCODE_TIMEOUT, 0);
		s.supportedByServer = true;
		list.add(s);

		return list;
	}

	@Override
	protected int getSettingsCollectionType() {
		return 14;
	}
}
