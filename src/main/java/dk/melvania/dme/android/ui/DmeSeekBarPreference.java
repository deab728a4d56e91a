/*
 * A dialog preference showing a seek bar layout with Ok and Cancel buttons. The helpers find the
 * seek bar and text view inside the inflated dialog view, and progress is a public field holding a
 * value.
 */
package dk.melvania.dme.android.ui;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import dk.melvania.dmemail.R;

public class DmeSeekBarPreference extends DialogPreference {

    public int progress;

    public DmeSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.seekbar_dialog);
        setPositiveButtonText(R.string.qtn_G_TXT_OK);
        setNegativeButtonText(R.string.qtn_cancel);
    }

    /**
     * dialogView must be the view inflated from seekbar_dialog, or the lookup returns null.
     */
    protected SeekBar getSeekBar(View dialogView) {
        return (SeekBar) dialogView.findViewById(R.id.seekBar);
    }

    protected TextView getText(View dialogView) {
        return (TextView) dialogView.findViewById(R.id.edText);
    }
}
