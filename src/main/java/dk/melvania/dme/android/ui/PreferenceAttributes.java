package dk.melvania.dme.android.ui;

import android.preference.Preference;

import dk.melvania.dme.settings.Setting;

/**
 * The preference, its setting and the dialog title of one time dialog of a settings screen
 * (IntervalSettings keeps one for the start time, the end time and the interval).
 */
public class PreferenceAttributes {

	/** The dialog id */
	public final int id;
	public final Preference preference;
	public final Setting setting;
	/** The title of the dialog; may hold %1$s for the allowed range */
	public final String dialogTitle;
	/** The setting holds minutes (an interval) instead of a time of day */
	public boolean intervalInMinutes = false;

	public PreferenceAttributes(int id, Preference pref, Setting setting, String dialogTitle) {
		this.id = id;
		this.preference = pref;
		this.setting = setting;
		this.dialogTitle = dialogTitle;
	}
}
