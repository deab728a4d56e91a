/*
 * Static helpers that move values between setting objects and preference controls in either
 * direction, chosen by the fillControlFromSetting flag. Filling copies the setting into the
 * control unconditionally. Reading back writes to the setting only when its block is unlocked and
 * the control is editable. Other helpers apply a block's hidden or locked state to a view, add
 * preferences to a group according to that state, and render empty values as placeholder
 * summaries.
 */
package dk.melvania.dme.android.ui;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.RingtonePreference;
import android.view.View;

import dk.melvania.dme.android.controls.DmeDialogPreference;
import dk.melvania.dme.data.Blocks;
import dk.melvania.dme.settings.Setting;
import dk.melvania.dme.settings.SettingBoolean;
import dk.melvania.dme.settings.SettingDate;
import dk.melvania.dme.settings.SettingInt;
import dk.melvania.dme.settings.SettingString;
import dk.melvania.dme.util.StringUtil;

import java.util.Date;

/**
 * Copies values between settings and their corresponding preference controls,
 * and applies the settings' block state (hidden/locked) to the controls.
 */
public final class ControlsWrapper
{
	/**
	 * For preferences, editable means enabled; visibility is not checked.
	 */
	public static boolean isEditable(Preference control)
	{
		return control.isEnabled();
	}

	/**
	 * Views count as editable only when enabled and fully visible; INVISIBLE or GONE views do not.
	 */
	public static boolean isEditable(View control)
	{
		return control.isEnabled() && control.getVisibility() == View.VISIBLE;
	}

	/**
	 * Hidden takes precedence over locked, and neither state is reversed here, so a view hidden or
	 * disabled once stays that way if the block later changes.
	 */
	public static void setState(View control, Blocks block)
	{
		// TODO Separate invisible and readonly(namely grayed) states.

		if(block.isHidden())
		{
			control.setVisibility(View.INVISIBLE);
		}
		else if(block.isLocked())
		{
			control.setEnabled(false);
		}
	}

	public static void bind(SettingBoolean cs, CheckBoxPreference control, boolean fillControlFromSetting)
	{
		if(fillControlFromSetting)
		{
			control.setChecked(cs.getValue());
		}
		else
		{
			// Both the setting's block and the control must allow editing, so a locked setting is
			// never overwritten from its control.
			if (cs.block.isUnlocked() && isEditable(control))
			{
				cs.setValue(control.isChecked());
			}
		}
	}
	
	/**
	 * The trailing String only selects this overload and is not read; filling also gives the
	 * checkbox the key "checked", which the dependent list overload below refers to.
	 */
	public static void bind(SettingBoolean cs, CheckBoxPreference control, boolean fillControlFromSetting, String unused)
	{
		if(fillControlFromSetting)
		{
			control.setKey("checked"); //TODO set key
			control.setChecked(cs.getValue());
		}
		else
		{
			if (cs.block.isUnlocked() && isEditable(control))
			{
				cs.setValue(control.isChecked());
			}
		}
	}

	public static void bind(SettingString cs, ListPreference control, boolean fillControlFromSetting)
	{
		if(fillControlFromSetting)
		{
			// String concatenation turns a null value into the text "null" rather than passing
			// null.
			control.setValue(""+cs.getValue());
		}
		else
		{
			if (cs.block.isUnlocked() && isEditable(control))
			{
				cs.setValue(control.getValue());
			}
		}
	}

	public static void bind(SettingInt cs, ListPreference control, boolean fillControlFromSetting)
	{
		if(fillControlFromSetting)
		{
			control.setValue(cs.getValue()+"");
		}
		else
		{
			if (cs.block.isUnlocked() && isEditable(control))
			{
				// The list's value is passed to the int setting as a string.
				cs.setValue(control.getValue());
			}
		}
	}

	public static void bind(SettingInt cs, ListPreference control, boolean fillControlFromSetting, String unused)
	{
		if(fillControlFromSetting)
		{
			// Makes this list depend on the preference keyed "checked", so the preference
			// framework enables it only while that checkbox is checked.
			control.setDependency("checked");
			control.setValue(cs.getValue()+"");
		}
		else
		{
			if (cs.block.isUnlocked() && isEditable(control))
			{
				cs.setValue(control.getValue());
			}
		}
	}
	
	public static void bind(SettingString cs, EditTextPreference control, boolean fillControlFromSetting)
	{
		if(fillControlFromSetting)
		{
			control.setText(cs.getValue());
		}
		else
		{
			if (cs.block.isUnlocked() && isEditable(control))
			{
				cs.setValue(control.getText());
			}
		}
	}

	public static void bind(SettingInt cs, EditTextPreference control, boolean fillControlFromSetting)
	{
		if(fillControlFromSetting)
		{
			control.setText(""+cs.getValue());
		}
		else
		{
			if (cs.block.isUnlocked() && isEditable(control))
			{
				cs.setValue(control.getText());
			}
		}
	}

	/**
	 * Copies the setting's value into the control's tag and summary, or the control's tag back into the setting.
	 * 
	 * @param cs
	 * @param control
	 * @param fillControlFromSetting
	 */
	public static void bind(SettingString cs, DmeDialogPreference control, boolean fillControlFromSetting)
	{
		if(fillControlFromSetting)
		{
			// The raw value goes in the tag and is read back from there; the summary shows "<Not
			// set>" for a null or empty value.
			control.tag = cs.getValue();
			control.setSummary(emptyToNone(cs.getValue()));
		}
		else
		{
			if (cs.block.isUnlocked() && isEditable(control))
			{
				cs.setValue(control.tag);
			}
		}
	}
	
	public static void bind(SettingDate cs, DmeDialogPreference control, boolean fillControlFromSetting)
	{
		if(fillControlFromSetting)
		{
			// The date travels in the tag as millisecond text; the summary shows "<No date set>"
			// when the millis are 0.
			control.tag = cs.getMillis()+"";
			control.setSummary(emptyToNone(cs.getMillis()));
		}
		else
		{
			if (cs.block.isUnlocked() && isEditable(control))
			{
				// The tag is parsed back into milliseconds for the stored date.
				cs.setValue(new Date(StringUtil.getLong(control.tag)));
			}
		}
	}
	
	public static void bind(SettingInt cs, DmeSeekBarPreference control, boolean fillControlFromSetting)
	{
		if(fillControlFromSetting)
		{
			control.progress = cs.getValue();
		}
		else
		{
			if (cs.block.isUnlocked() && isEditable(control))
			{
				cs.setValue(control.progress);
			}
		}
	}

	public static void bind(SettingInt cs, RingtonePreference control, boolean fillControlFromSetting)
	{
		if(fillControlFromSetting)
		{
			// Filling only sets the preference key; the setting's value is not copied to the
			// control.
			control.setKey("alarm_sound"); // Ring tone key is hard coded
		}
		else
		{
			if (cs.block.isUnlocked() && isEditable(control))
			{
				// Reading back stores the preference's key, which filling set to "alarm_sound".
				cs.setValue(control.getKey());
			}
		}
	}

	public static String emptyToNone(String value)
	{
		if(StringUtil.isNullOrEmpty(value))
		{
			return "<Not set>";
		}
		else
		{
			return value;
		}
	}
	/**
	 * Zero is the no-date case; any other value is formatted with Date.toString in the default
	 * time zone.
	 */
	public static String emptyToNone(long value)
	{
		if(value == 0)
		{
			return "<No date set>";
		}
		else
		{
			Date date = new Date();
			date.setTime(value);
			return date.toString();
		}
	}

	/**
	 * Adds the control to the group unless the setting is hidden; the control is enabled only when the setting is unlocked.
	 * 
	 * @param cs
	 * @param control
	 * @param controlGroup
	 */
	public static void add(Setting cs, Preference control, PreferenceGroup controlGroup)
	{
		// Without a setting there is no block to check, so the control is added as is.
		if(cs == null)
		{
			controlGroup.addPreference(control);
			return;
		}
        
		if(!cs.block.isHidden())
		{
			control.setEnabled(cs.block.isUnlocked());
			controlGroup.addPreference(control);
		}
		else
		{
			// A hidden setting's control is disabled and not added to the group.
			control.setEnabled(false);
		}
	}
}
