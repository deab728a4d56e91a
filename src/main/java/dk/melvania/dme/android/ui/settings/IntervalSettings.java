/*
 * Builds a set of Android preferences for a repeating schedule: an enabled checkbox, a repeat
 * interval, start and end times, and a weekends checkbox that may be absent. Subclasses supply the
 * backing settings, and they choose whether the interval appears as a list of whole hours or as a
 * time-picker dialog. init must run first to create the controls, then addControls places them in
 * a group and bindData moves values between settings and controls. Each time-picker control holds
 * its current value as milliseconds since midnight, as a string in its tag. onTimeSet validates
 * the picked time, then writes it back into that tag.
 */
package dk.melvania.dme.android.ui.settings;

import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.widget.TimePicker;

import dk.melvania.dme.android.controls.DmeDialogPreference;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.ui.ControlsWrapper;
import dk.melvania.dme.android.ui.DmeToast;
import dk.melvania.dme.android.ui.PreferenceAttributes;
import dk.melvania.dme.exceptions.DmeWrongArgumentException;
import dk.melvania.dme.settings.Setting;
import dk.melvania.dme.settings.SettingBoolean;
import dk.melvania.dme.settings.SettingInt;
import dk.melvania.dme.settings.SettingString;
import dk.melvania.dme.util.ArrayUtil;
import dk.melvania.dme.util.DateTimeUtil;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

public abstract class IntervalSettings implements android.app.TimePickerDialog.OnTimeSetListener
{
    /**
     * Dialog ids act as map keys, in string form, in getTimeDialogPreference, and they are what
     * currect_date_selected holds.
     */
    private static final int DIALOG_TIMEPICKER_START = 1;
    private static final int DIALOG_TIMEPICKER_END = 2;
    private static final int DIALOG_TIMEPICKER_INTERVAL = 3;

    protected final Context context;

    private CheckBoxPreference chbEnabled;
    private CheckBoxPreference chbEnabledOnWeekends;
    private ListPreference lsIntervalHours;
    private DmeDialogPreference dlgInterval;
    private DmeDialogPreference dlgStart, dlgEnd;
    /**
     * Id of the picker now open; displayTimePicker sets it before showing the dialog, so that
     * onTimeSet can find the control it must update.
     */
    private int currect_date_selected = 0;

    /**
     * Builds a new map on each call, tying each dialog id to its control, setting and title
     * format; it reads the control fields, so it needs init to have run. The interval entry is
     * flagged intervalInMinutes so its limits are read as minute counts, and " (%1$s)" is appended
     * to its title so a range can be inserted.
     */
    private Hashtable<String, PreferenceAttributes> getTimeDialogPreference()
    {
        Hashtable<String, PreferenceAttributes> items = new Hashtable<String, PreferenceAttributes>();
        items.put("" + DIALOG_TIMEPICKER_START, new PreferenceAttributes(DIALOG_TIMEPICKER_START, dlgStart, getSettingStartTime(),
                                                      GApp.instance.getString(R.string.qtn_start_time_dynamic)));
        items.put("" + DIALOG_TIMEPICKER_END, new PreferenceAttributes(DIALOG_TIMEPICKER_END, dlgEnd, getSettingEndTime(),
                                                       GApp.instance.getString(R.string.qtn_end_time_dynamic)));
        PreferenceAttributes attrInterval = new PreferenceAttributes(DIALOG_TIMEPICKER_INTERVAL, dlgInterval, getSettingIntervalMinutes(),
                                                          GApp.instance.getString(R.string.qtn_G_SETTINGS_REPEAT_INTERVAL) + " (%1$s)");
        attrInterval.intervalInMinutes = true;
        items.put("" + DIALOG_TIMEPICKER_INTERVAL, attrInterval);
        return items;
    }

    protected abstract SettingBoolean getSettingEnabled();
    protected abstract SettingBoolean getSettingEnabledOnWeekends();
    protected abstract SettingString getSettingStartTime();
    protected abstract SettingString getSettingEndTime();
    protected abstract SettingInt getSettingIntervalMinutes();

    /**
     * Subclasses return false to get the dialog picker, which allows minute precision, instead of
     * the whole-hour list.
     */
    protected boolean displayIntervalAsList()
    {
        return true;
    }

    protected IntervalSettings(Context context)
    {
        this.context = context;
    }

    protected CheckBoxPreference createControlEnabled()
    {
        CheckBoxPreference chb = new CheckBoxPreference(context);
        chb.setTitle(getEnabledTitle());
        return chb;
    }

    protected String getEnabledTitle()
    {
        return GApp.instance.getString(R.string.qtn_scheduled_sync);
    }

    /**
     * Offers whole hours from the setting's minute limits converted to hours; entries and entry
     * values are the same strings, so the chosen value is the hour count itself.
     */
    protected ListPreference createControlInterval()
    {
        ListPreference lst = new ListPreference(context);
        SettingInt setting = getSettingIntervalMinutes();
        int hours = setting.getValue()/60;
        // The stored minutes are floored to whole hours with at least 1 shown, e.g. 90 gives 1 and
        // 30 gives 0, then 1.
        hours = hours < 1 ? 1 : hours;
        int min = getRepeatEveryHours_ValueMin(setting.valueMin);
        int max = getRepeatEveryHours_ValueMax(setting.valueMax);
        ArrayList<String> list = ArrayUtil.generateRange(min, max);
        String[] items = new String[list.size()];
        list.toArray(items);
        lst.setEntries(items);
        lst.setEntryValues(items);
        lst.setTitle(StringUtil.removeParams(GApp.instance.getString(R.string.qtn_interval_hours_dynamic)));
        lst.setDialogTitle(String.format(GApp.instance.getString(R.string.qtn_interval_hours_dynamic), min+"-"+max));
        lst.setSummary(hours + " " + GApp.instance.getString(R.string.Hours));
        lst.setValue("" + hours);
        lst.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                preference.setSummary(newValue.toString() + " " + GApp.instance.getString(R.string.Hours));
                return true;
            }
        });
        return lst;
    }

    protected DmeDialogPreference createControlStart()
    {
        DmeDialogPreference dlg = new DmeDialogPreference(context, null)
        {
            protected void showDialog(Bundle state)
            {
                IntervalSettings.this.displayTimePicker(DIALOG_TIMEPICKER_START);
            }
        };
        Calendar cal = DateTimeUtil.FORMATTER_HHMM_NOSPLIT.parseToCalendar(getSettingStartTime().getValue());
        // Milliseconds since midnight; e.g. 08:30 gives 8*3600000 + 30*60000 = 30600000, which
        // fits in an int for any time of day.
        long millis = cal.get(Calendar.HOUR_OF_DAY)*3600*1000 + cal.get(Calendar.MINUTE)*60*1000;
        dlg.tag = millis + "";
        dlg.setSummary(DateTimeUtil.FORMATTER_HHMM.format(cal));
        dlg.setTitle(StringUtil.removeParams(GApp.instance.getString(R.string.qtn_start_time_dynamic)));
        return dlg;
    }

    protected DmeDialogPreference createControlIntervalDialog()
    {
        DmeDialogPreference dlg = new DmeDialogPreference(context, null)
        {
            protected void showDialog(Bundle state)
            {
                IntervalSettings.this.displayTimePicker(DIALOG_TIMEPICKER_INTERVAL);
            }
        };

        // The long literal makes the product a long; e.g. 90 minutes gives 5400000 ms, split below
        // into 1 hour and 30 minutes.
        long millis = getSettingIntervalMinutes().getValue()*60*1000l;
        dlg.tag = millis + "";
        int hours = (int)(millis/3600000l);
        int minutes = (int) (millis%3600000l/60000l);
        setIntervalDialogSummary(dlg, hours, minutes);
        dlg.setTitle(StringUtil.removeParams(GApp.instance.getString(R.string.qtn_interval_hours_dynamic)));
        return dlg;
    }

    /**
     * Below one hour only minutes are shown; otherwise hours with singular or plural word,
     * followed by minutes only when non-zero, e.g. (1, 30) gives one hour and thirty minutes, (2,
     * 0) gives hours only.
     */
    protected void setIntervalDialogSummary(DmeDialogPreference dlg, int hours, int minutes)
    {
        StringBuffer buff = new StringBuffer();
        if (hours < 1)
        {
            buff.append(minutes + " " + GApp.instance.getString(R.string.Minutes));
        }
        else
        {
            buff.append(hours + " " + (hours == 1 ? GApp.instance.getString(R.string.Hour) : GApp.instance.getString(R.string.Hours)));
            buff.append(" ");
            if (minutes > 0)
            {
                buff.append(minutes + " " + GApp.instance.getString(R.string.Minutes));
            }
        }
        dlg.setSummary(buff.toString());
    }

    protected DmeDialogPreference createControlEnd()
    {
        DmeDialogPreference dlg = new DmeDialogPreference(context, null)
        {
            protected void showDialog(Bundle state)
            {
                IntervalSettings.this.displayTimePicker(DIALOG_TIMEPICKER_END);
            }
        };
        Calendar cal = DateTimeUtil.FORMATTER_HHMM_NOSPLIT.parseToCalendar(getSettingEndTime().getValue());
        long millis = cal.get(Calendar.HOUR_OF_DAY)*3600*1000 + cal.get(Calendar.MINUTE)*60*1000;
        dlg.tag = millis + "";
        dlg.setSummary(DateTimeUtil.FORMATTER_HHMM.format(cal));
        dlg.setTitle(StringUtil.removeParams(GApp.instance.getString(R.string.qtn_end_time_dynamic)));
        return dlg;
    }

    protected CheckBoxPreference createControlEnabledOnWeekends()
    {
        CheckBoxPreference chb = new CheckBoxPreference(context);
        chb.setTitle(R.string.qtn_G_TXT_RUN_ON_WEEKENDS);
        return chb;
    }

    /**
     * Exactly one interval control is created and the other stays null; later methods test for
     * null to tell which is in use.
     */
    public void init()
    {
        chbEnabled = createControlEnabled();
        if (displayIntervalAsList())
            lsIntervalHours = createControlInterval();
        else
            dlgInterval = createControlIntervalDialog();
        
        dlgStart = createControlStart();
        dlgEnd = createControlEnd();
        chbEnabledOnWeekends = createControlEnabledOnWeekends();
        // Toggling the enabled checkbox at once enables or disables the dependent controls.
        chbEnabled.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                boolean flag = ((Boolean) newValue).booleanValue();
                updateDependency(flag);
                return true;
            }
        });
    }

    /**
     * A dependent control is enabled only if the schedule is enabled and its own setting's block
     * is unlocked. dlgStart and dlgEnd are used without null checks, so init must have run.
     */
    protected void updateDependency(boolean enabled)
    {
        if (lsIntervalHours != null)
            lsIntervalHours.setEnabled(enabled && getSettingIntervalMinutes().block.isUnlocked());
        else if (dlgInterval != null)
            dlgInterval.setEnabled(enabled && getSettingIntervalMinutes().block.isUnlocked());
        dlgStart.setEnabled(enabled && getSettingStartTime().block.isUnlocked());
        dlgEnd.setEnabled(enabled && getSettingEndTime().block.isUnlocked());
        if (chbEnabledOnWeekends != null)
            chbEnabledOnWeekends.setEnabled(enabled && getSettingEnabledOnWeekends().block.isUnlocked());
    }

    private void displayTimePicker(int date_selected)
    {
        PreferenceAttributes attr = getTimeDialogPreference().get(""+date_selected);
        // Integer.parseInt is enough because a day has fewer milliseconds than the int limit.
        long millis = Integer.parseInt(((DmeDialogPreference)attr.preference).tag);
        int hours = (int)(millis/3600000l);
        int minutes = (int) (millis%3600000l/60000l);
        // Stored before the dialog opens, because onTimeSet receives no id and relies on this
        // field.
        currect_date_selected = date_selected;
        TimePickerDialog tpd = new TimePickerDialog(context, this, hours, minutes, true);
        Setting setting = attr.setting;
        // Interval limits are minute counts turned into milliseconds and formatted on a UTC
        // calendar, e.g. limits "15" and "240" read as 00:15-04:00; time limits go to
        // formatHHMMRange as they are.
        if (attr.intervalInMinutes)
        {
            Calendar min = DateTimeUtil.getCalendarUTC();
            min.setTimeInMillis(StringUtil.getInt(setting.valueMin)*60000l);
            Calendar max = DateTimeUtil.getCalendarUTC();
            max.setTimeInMillis(StringUtil.getInt(setting.valueMax)*60000l);
            tpd.setTitle(String.format(attr.dialogTitle, DateTimeUtil.FORMATTER_HHMM.format(min)+"-"+DateTimeUtil.FORMATTER_HHMM.format(max)));
        }
        else
        {
            tpd.setTitle(String.format(attr.dialogTitle, DateTimeUtil.formatHHMMRange(setting.valueMin, setting.valueMax)));
        }
        tpd.show();
    }

    /**
     * Called when the user confirms the picker. If validation throws, the message is shown as a
     * toast and the tag and summary keep their old values.
     */
    public void onTimeSet(TimePicker view, int h, int m)
    {
        PreferenceAttributes attr = getTimeDialogPreference().get(""+currect_date_selected);
        Setting setting = attr.setting;
        if (setting == null)
            return;
        try
        {
            validateInterval(h, m, attr, setting);
            DmeDialogPreference dlg = (DmeDialogPreference) attr.preference;
            // New value as milliseconds since midnight, e.g. 7:05 gives 25200000 + 300000 =
            // 25500000.
            dlg.tag = (h*3600*1000l + m*60*1000l) + "";
            // The interval control gets an hours-and-minutes text; start and end get zero-padded
            // HH:MM.
            if (dlg == this.dlgInterval)
            {
                setIntervalDialogSummary(dlg, h, m);
            }
            else
            {
                dlg.setSummary(StringUtil.formatDigit2Chars(h) + ":" + StringUtil.formatDigit2Chars(m));
            }
        }
        catch (Exception ex)
        {
            DmeToast.makeText(context, ex.getMessage()).show();
        }
    }

    /**
     * For the interval, the picked duration and both minute limits are compared in milliseconds,
     * e.g. 0:10 against a minimum of "15" is 600000 < 900000, so it throws with the allowed range
     * in the message. Start and end times are checked by throwOnWrongRange.
     */
    private void validateInterval(int h, int m, PreferenceAttributes attr, Setting setting)
    {
        if (attr.intervalInMinutes)
        {
            // Test minute values
            long millis = h*3600*1000l + m*60*1000l;
            long millis_min = StringUtil.getInt(setting.valueMin) * 60 * 1000l;
            long millis_max = StringUtil.getInt(setting.valueMax) * 60 * 1000l;
            if (millis < millis_min || millis > millis_max)
            {
                Calendar min = DateTimeUtil.getCalendarUTC();
                min.setTimeInMillis(millis_min);
                Calendar max = DateTimeUtil.getCalendarUTC();
                max.setTimeInMillis(millis_max);
                throw new DmeWrongArgumentException(GApp.instance.getString(R.string.qtn_interval_warn)
                        + " " + DateTimeUtil.FORMATTER_HHMM.format(min) + "-" + DateTimeUtil.FORMATTER_HHMM.format(max));
            }
        }
        else
        {
            DateTimeUtil.throwOnWrongRange(setting.valueMin, setting.valueMax, h, m);
        }
    }

    /**
     * Adds controls in a fixed order, each paired with its setting; interval and weekend controls
     * that were not created are skipped.
     */
    public void addControls(PreferenceGroup group)
    {
        ControlsWrapper.add(getSettingEnabled(), chbEnabled, group);
		if (lsIntervalHours != null)
            ControlsWrapper.add(getSettingIntervalMinutes(), lsIntervalHours, group);
        else if (dlgInterval != null)
            ControlsWrapper.add(getSettingIntervalMinutes(), dlgInterval, group);
        
		ControlsWrapper.add(getSettingStartTime(), dlgStart, group);
		ControlsWrapper.add(getSettingEndTime(), dlgEnd, group);
        if (chbEnabledOnWeekends != null)
            ControlsWrapper.add(getSettingEnabledOnWeekends(), chbEnabledOnWeekends, group);
    }

    /**
     * With isBind false the values are saved, so validate runs first; a bad value throws before
     * any setting is written. Only settings whose block is unlocked and whose control is editable
     * are written.
     */
    protected void bindData(boolean isBind)
    {
        if (!isBind)
        {
            validate();
        }
        SettingString setting_startTime = getSettingStartTime();
        SettingString setting_endTime = getSettingEndTime();
        SettingInt setting_interval = getSettingIntervalMinutes();
        SettingBoolean setting_isEnabled = getSettingEnabled();
        SettingBoolean setting_isEnabledOnWeekends = getSettingEnabledOnWeekends();
        ControlsWrapper.bind(setting_isEnabled, this.chbEnabled, isBind);
        if (this.chbEnabledOnWeekends != null)
            ControlsWrapper.bind(setting_isEnabledOnWeekends, this.chbEnabledOnWeekends, isBind);
        if (!isBind)
        {
            if (this.lsIntervalHours != null)
            {
                if (setting_interval.block.isUnlocked() && (ControlsWrapper.isEditable(lsIntervalHours)))
                    setting_interval.setValue(StringUtil.getInt(lsIntervalHours.getValue())*60);
            }
            else if (this.dlgInterval != null)
            {
                if (setting_interval.block.isUnlocked() && (ControlsWrapper.isEditable(this.dlgInterval)))
                    setting_interval.setValue((int) (Integer.parseInt(dlgInterval.tag) / 60000l));
            }
            if (setting_startTime.block.isUnlocked() && (ControlsWrapper.isEditable(dlgStart)))
            {
                // A UTC calendar makes milliseconds since midnight format back to the same hour
                // and minute whatever the device time zone.
                Calendar cal = DateTimeUtil.getCalendarUTC();
                cal.setTimeInMillis(Integer.parseInt(dlgStart.tag));
                setting_startTime.setValue(DateTimeUtil.FORMATTER_HHMM_NOSPLIT.format(cal)+"00.");
            }
            if (setting_endTime.block.isUnlocked() && (ControlsWrapper.isEditable(dlgEnd)))
            {
                Calendar cal = DateTimeUtil.getCalendarUTC();
                cal.setTimeInMillis(Integer.parseInt(dlgEnd.tag));
                setting_endTime.setValue(DateTimeUtil.FORMATTER_HHMM_NOSPLIT.format(cal)+"00.");
            }
        }
        // Refreshes enabled states after the checkbox may have changed during binding.
        updateDependency(chbEnabled.isChecked());
    }

    /**
     * Compares start and end tags as milliseconds; equal times pass, and only an end earlier than
     * the start is rejected. Each time is then checked against its own setting limits.
     */
    public void validate()
    {
        String startTime = dlgStart.tag;
        String endTime = dlgEnd.tag;
        if (Long.parseLong(endTime) < Long.parseLong(startTime))
            throw new DmeWrongArgumentException(GApp.instance.getString(R.string.qtn_STARTTIME_LESS_ENDTIME));

        SettingString startTimeDynamic = getSettingStartTime();
        DateTimeUtil.throwOnWrongRange(startTimeDynamic.valueMin, startTimeDynamic.valueMax, startTime);
        SettingString endTimeDynamic = getSettingEndTime();
        DateTimeUtil.throwOnWrongRange(endTimeDynamic.valueMin, endTimeDynamic.valueMax, endTime);
        if (dlgInterval != null)
        {
            PreferenceAttributes attrInterval = getTimeDialogPreference().get("" + DIALOG_TIMEPICKER_INTERVAL);
            SettingInt setting_interval = getSettingIntervalMinutes();
            // The whole duration is passed as minutes with zero hours, e.g. tag 5400000 is checked
            // as 90 minutes against the limits.
            validateInterval(0, (int)(Long.parseLong(dlgInterval.tag)/60000l), attrInterval, setting_interval);
        }
    }

    /**
     * Turns a minute limit into whole hours, with 1 passed as the fallback for getInt, and at
     * least 1, e.g. "30" gives 0, raised to 1.
     */
    private int getRepeatEveryHours_ValueMin(String minutes)
    {
        int hours = StringUtil.getInt(minutes, 1)/60;
        hours = hours <= 0 ? 1 : hours;
        return hours;
    }

    /**
     * Same conversion as the minimum, also capped at 24, e.g. "2880" gives 48, cut to 24.
     */
    private int getRepeatEveryHours_ValueMax(String minutes)
    {
        int hours = StringUtil.getInt(minutes, 1)/60;
        hours = hours <= 0 ? 1 : hours;
        hours = hours > 24 ? 24 : hours;
        return hours;
    }

    /**
     * Collects the settings in a fixed order, leaving out any that a subclass returns as null.
     */
    public ArrayList<Setting> getAllSettings()
    {
        ArrayList<Setting> items = new ArrayList<Setting>();
        Setting setting;
        setting = getSettingStartTime();
        if (setting != null)
            items.add(setting);
        setting = getSettingEndTime();
        if (setting != null)
            items.add(setting);
        setting = getSettingIntervalMinutes();
        if (setting != null)
            items.add(setting);
        setting = getSettingEnabled();
        if (setting != null)
            items.add(setting);
        setting = getSettingEnabledOnWeekends();
        if (setting != null)
            items.add(setting);

        return items;
    }
}
