package dk.melvania.dme.android.controls;

import android.content.Context;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.text.InputType;
import android.util.AttributeSet;

import dk.melvania.dme.android.ui.DmeToast;
import dk.melvania.dme.util.StringUtil;

/**
 * A number field (days, minutes, ...) with a range taken from its setting. An empty field means
 * 0 (not set). A value outside getMinValue()..getMaxValue() is refused with a toast that shows
 * the range, and the previous value stays.
 */
public abstract class DmeDaysPreference extends EditTextPreference {

	public DmeDaysPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPersistent(false);
		getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		setTitle(getDaysTitle());
		setDialogTitle(getDaysTitle());
		String value = getSettingValue();
		setText(value);
		setDaysSummary(this, StringUtil.getInt(value));
	}

	protected abstract int getMaxValue();

	protected abstract int getMinValue();

	/** The current value of the setting as the field shows it */
	protected abstract String getSettingValue();

	protected abstract String getDaysTitle();

	/** A format with %1$s for the range "min-max", shown when a value is out of range */
	protected abstract String getRangeDynamic();

	protected abstract void setDaysSummary(Preference preference, int value);

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (!positiveResult) {
			super.onDialogClosed(false);
			return;
		}
		String text = getEditText().getText().toString().trim();
		int value = StringUtil.isNullOrEmpty(text) ? 0 : StringUtil.getInt(text);
		if (value != 0 && (value < getMinValue() || value > getMaxValue())) {
			String range = getMinValue() + "-" + getMaxValue();
			DmeToast.makeText(getContext(), String.format(getRangeDynamic(), range)).show();
			super.onDialogClosed(false);
			return;
		}
		getEditText().setText(value == 0 ? "" : String.valueOf(value));
		super.onDialogClosed(true);
		setDaysSummary(this, value);
	}
}
