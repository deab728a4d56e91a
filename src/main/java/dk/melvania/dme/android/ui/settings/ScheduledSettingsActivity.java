/*
 * Scheduled sync settings screen: an anonymous IntervalSettings subclass points the generic start
 * time, end time, repeat interval, enabled and weekend controls at the scheduled-sync settings,
 * and the activity's init, addControls and bindData hooks just delegate to it.
 */
package dk.melvania.dme.android.ui.settings;

import android.preference.PreferenceGroup;

import dk.melvania.dme.G;
import dk.melvania.dme.android.ui.DmeSettingsActivity;
import dk.melvania.dme.settings.SettingBoolean;
import dk.melvania.dme.settings.SettingInt;
import dk.melvania.dme.settings.SettingString;

public class ScheduledSettingsActivity extends DmeSettingsActivity {

	private IntervalSettings interval = new IntervalSettings(this) {
		@Override
		protected SettingString getSettingStartTime() {
			return G.instance.getSettings().getScheduledSync().getStartTime();
		}

		@Override
		protected SettingString getSettingEndTime() {
			return G.instance.getSettings().getScheduledSync().getEndTime();
		}

		@Override
		protected SettingInt getSettingIntervalMinutes() {
			return G.instance.getSettings().getScheduledSync().getRepeatEveryMin();
		}

		@Override
		protected SettingBoolean getSettingEnabled() {
			return G.instance.getSettings().getScheduledSync().getSyncEnabled();
		}

		@Override
		protected SettingBoolean getSettingEnabledOnWeekends() {
			return G.instance.getSettings().getScheduledSync().getScheduledSyncOnWeekends();
		}
	};

	/**
	 * Starts scheduled sync only after the base save reports success; a false result returns false
	 * without starting it.
	 */
	@Override
	protected boolean save() {
		try {
			boolean result = super.save();
			if (result) {
				G.instance.getScheduledSync().start();
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			// An exception from saving or starting is shown as a status message and reported as a
			// failed save instead of being thrown on.
			G.instance.getStatus().setStatus(e.getMessage(), true, 5);
			return false;
		}
	}

	@Override
	protected void addControls(PreferenceGroup group) {
		interval.addControls(group);
	}

	@Override
	protected void bindData(boolean toControls) {
		interval.bindData(toControls);
	}

	@Override
	protected void init() {
		interval.init();
	}
}
