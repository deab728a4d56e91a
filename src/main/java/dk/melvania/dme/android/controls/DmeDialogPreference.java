package dk.melvania.dme.android.controls;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import dk.melvania.dme.util.StringUtil;

/**
 * A dialog preference whose value is kept as a string in tag (ControlsWrapper copies it to and
 * from the setting). By default the dialog edits the tag as text; subclasses replace the dialog
 * by overriding showDialog.
 */
public class DmeDialogPreference extends DialogPreference {

	/** The value of the preference */
	public String tag = "";

	private EditText editText;

	public DmeDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPersistent(false);
	}

	@Override
	protected View onCreateDialogView() {
		editText = new EditText(getContext());
		editText.setSingleLine(true);
		editText.setText(StringUtil.nullToEmpty(tag));
		return editText;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult && editText != null) {
			String value = editText.getText().toString();
			if (callChangeListener(value)) {
				tag = value;
				setSummary(value);
			}
		}
		editText = null;
	}
}
