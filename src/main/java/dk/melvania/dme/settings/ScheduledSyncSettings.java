/*
 * Declares the scheduled sync entries, all server-supported and all keyed under one shared prefix,
 * with typed getters that look them up by those keys.
 */
package dk.melvania.dme.settings;

import java.util.ArrayList;
import java.util.List;

public class ScheduledSyncSettings extends SettingsCollection {

	/**
	 * All five keys below are built from this prefix, so changing it renames every one of them at
	 * once.
	 */
	public static final String PROFILE_SCHED_PREFIX = "profile.sched_sync_";
	
	public static final String PROFILE_SCHED_SYNC_ENABLE = PROFILE_SCHED_PREFIX + "enable";
	public static final String PROFILE_SCHED_SYNC_REPEAT_EVERY_MIN = PROFILE_SCHED_PREFIX + "repeat_every_min";
	public static final String PROFILE_SCHED_SYNC_START_TIME = PROFILE_SCHED_PREFIX + "start_time";
	public static final String PROFILE_SCHED_SYNC_END_TIME = PROFILE_SCHED_PREFIX + "end_time";
	public static final String PROFILE_SCHED_SYNC_RUN_ON_WEEKENDS = PROFILE_SCHED_PREFIX + "run_on_weekends";

	public SettingBoolean getSyncEnabled() {
		return getSettingBoolean(PROFILE_SCHED_SYNC_ENABLE);
	}

	public SettingInt getRepeatEveryMin() {
		return getSettingInt(PROFILE_SCHED_SYNC_REPEAT_EVERY_MIN);
	}
	
	public SettingString getStartTime() {
		return getSettingString(PROFILE_SCHED_SYNC_START_TIME);
	}
	
	public SettingString getEndTime() {
		return getSettingString(PROFILE_SCHED_SYNC_END_TIME);
	}
	
	public SettingBoolean getScheduledSyncOnWeekends() {
		return getSettingBoolean(PROFILE_SCHED_SYNC_RUN_ON_WEEKENDS);
	}
	
	@Override
	protected List<Setting> createSettings() {
		List<Setting> settings = new ArrayList<Setting>();
		Setting s;

		s = new SettingBoolean(PROFILE_SCHED_SYNC_ENABLE, false);
		s.supportedByServer = true;
		settings.add(s);

		// The interval and both time strings are marked as supporting min and max, while the two
		// booleans are not.
		s = new SettingInt(PROFILE_SCHED_SYNC_REPEAT_EVERY_MIN, 180);
		s.supportedByServer = true;
		s.supportsMinMax = true;
		settings.add(s);

		// The start and end defaults are the strings 080000. and 170000., kept as text including
		// the trailing dot, so any code reading getStartTime or getEndTime gets that string form.
		s = new SettingString(PROFILE_SCHED_SYNC_START_TIME, "080000.");
		s.supportedByServer = true;
		s.supportsMinMax = true;
		settings.add(s);

		s = new SettingString(PROFILE_SCHED_SYNC_END_TIME, "170000.");
		s.supportedByServer = true;
		s.supportsMinMax = true;
		settings.add(s);
		
		// Weekend runs default to true while the enable flag defaults to false, so turning the
		// schedule on without touching this entry leaves weekends included.
		s = new SettingBoolean(PROFILE_SCHED_SYNC_RUN_ON_WEEKENDS, true);
		s.supportedByServer = true;
		settings.add(s);

		return settings;
	}

	@Override
	protected int getSettingsCollectionType() {
		return 9;
	}

	@Override
	public boolean supportedFullVersionOnly() {
		return false;
	}
}
