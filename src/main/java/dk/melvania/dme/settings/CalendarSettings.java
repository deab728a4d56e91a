package dk.melvania.dme.settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings for calendar sync, the local (phone) calendar and meeting alarms.
 */
public class CalendarSettings extends SettingsCollection {

	public static final String PROFILE_CALENDAR_SYNC_ENABLE = "profile.calendar_sync_enable";
	public static final String PROFILE_CALENDAR_SYNC_DAYS_BACK = "profile.calendar_sync_days_back";
	public static final String PROFILE_CALENDAR_SYNC_DAYS_FORWARD = "profile.calendar_sync_days_forward";
	public static final String PROFILE_CALENDAR_SECURITY_MODE = "profile.calendar_security_mode";
	public static final String PROFILE_LOCAL_CALENDAR_READ = "profile.local_calendar_read_enable";
	public static final String PROFILE_LOCAL_CALENDAR_WRITE = "profile.local_calendar_write_enable";
	public static final String CALENDAR_ALARM_SOUND = "CalendarAlarmSound";
	public static final String CALENDAR_ALARM_VIBRATION = "CalendarAlarmVibration";
	public static final String CALENDAR_ALARM_FLASHING_LED = "CalendarAlarmFlashingLed";

	/**
	 * Fixed limit of deletions a sync may do without asking the user. It is not a setting, so no
	 * profile can change it.
	 */
	private static final int CALENDAR_MAX_DELETIONS = 20;

	public SettingBoolean getSyncEnabled() {
		return getSettingBoolean(PROFILE_CALENDAR_SYNC_ENABLE);
	}

	public SettingInt getDaysBack() {
		return getSettingInt(PROFILE_CALENDAR_SYNC_DAYS_BACK);
	}

	public SettingInt getDaysForward() {
		return getSettingInt(PROFILE_CALENDAR_SYNC_DAYS_FORWARD);
	}

	/**
	 * Where the meetings are kept, as for contacts: 0 open (the phone's own calendar may be
	 * written, see getLocalCalendarWriteEnabled), 1 mixed, 2 secure (DME only).
	 */
	public SettingInt getSecurityMode() {
		return getSettingInt(PROFILE_CALENDAR_SECURITY_MODE);
	}

	public SettingBoolean getLocalCalendarReadEnabled() {
		return getSettingBoolean(PROFILE_LOCAL_CALENDAR_READ);
	}

	public SettingBoolean getLocalCalendarWriteEnabled() {
		return getSettingBoolean(PROFILE_LOCAL_CALENDAR_WRITE);
	}

	public SettingBoolean getSoundEnabled() {
		return getSettingBoolean(CALENDAR_ALARM_SOUND);
	}

	public SettingBoolean getVibrationEnabled() {
		return getSettingBoolean(CALENDAR_ALARM_VIBRATION);
	}

	public SettingBoolean getAlarmFlashingLedEnabled() {
		return getSettingBoolean(CALENDAR_ALARM_FLASHING_LED);
	}

	public int getMaxDeletions() {
		return CALENDAR_MAX_DELETIONS;
	}

	@Override
	protected List<Setting> createSettings() {
		List<Setting> list = new ArrayList<Setting>();
		Setting s;

		s = new SettingBoolean(PROFILE_CALENDAR_SYNC_ENABLE, true);
		s.supportedByServer = true;
		list.add(s);

		s = new SettingInt(PROFILE_CALENDAR_SYNC_DAYS_BACK, 7);
		s.supportedByServer = true;
		s.supportsMinMax = true;
		list.add(s);

		s = new SettingInt(PROFILE_CALENDAR_SYNC_DAYS_FORWARD, 30);
		s.supportedByServer = true;
		s.supportsMinMax = true;
		list.add(s);

		s = new SettingInt(PROFILE_CALENDAR_SECURITY_MODE, 2);
		s.supportedByServer = true;
		list.add(s);

		s = new SettingBoolean(PROFILE_LOCAL_CALENDAR_READ, false);
		s.supportedByServer = true;
		list.add(s);

		s = new SettingBoolean(PROFILE_LOCAL_CALENDAR_WRITE, false);
		s.supportedByServer = true;
		list.add(s);

		// Local settings, not part of the server profile
		s = new SettingBoolean(CALENDAR_ALARM_SOUND, true);
		list.add(s);

		s = new SettingBoolean(CALENDAR_ALARM_VIBRATION, true);
		list.add(s);

		s = new SettingBoolean(CALENDAR_ALARM_FLASHING_LED, true);
		list.add(s);

		return list;
	}

	@Override
	protected int getSettingsCollectionType() {
		return 2;
	}
}
