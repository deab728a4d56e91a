/*
 * Shows a dialog listing sort modes from a string-array resource and passes the tapped entry's
 * position to the hosting activity as the sort mode. onAttach takes the activity as the listener,
 * so the host must implement OnModeSelectedListener or attaching throws a ClassCastException. Each
 * tap calls back with the fixed tag "SORT_MODE_DIALOG_TAG", and the MODE_ constants name the
 * positions a host can compare against.
 */
package dk.melvania.dme.android.todo.ui.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import dk.melvania.dmemail.R;

public class SortModeDialogFragment extends DialogFragment {

    private OnModeSelectedListener listener;

    /**
     * These equal zero-based list positions: entry 0 reports MODE_SUBJECT, 1 MODE_PRIORITY and 2
     * MODE_DUEDATE.
     */
    public static final int MODE_SUBJECT = 0;
    public static final int MODE_PRIORITY = 1;
    public static final int MODE_DUEDATE = 2;
    
    public static SortModeDialogFragment newInstance() {
        return new SortModeDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Sort mode names; the selected index is the sort mode
        Resources res = getResources();
        final String[] sortModeNames = res.getStringArray(R.array.todo_sort_mode_array);
        
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.qtn_G_TXT_SORT_MAILBOX);
        builder.setItems(sortModeNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Unlike the priority dialog, the position is passed without an offset, so it
                // matches the MODE_ constants directly.
                listener.onModeSelected("SORT_MODE_DIALOG_TAG", which);
            }
        });
        
        // Create the AlertDialog object and return it
        return builder.create();
    }
    
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            // The cast happens at attach time, so a host without the interface fails as soon as
            // the dialog is attached rather than when an entry is tapped.
            listener = (OnModeSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    activity.toString() + " must implement OnModeSelectedListener");
        }
    }

    public interface OnModeSelectedListener {
        /**
         * The tag is always "SORT_MODE_DIALOG_TAG" from this fragment; mode is a position in the
         * sort mode list, compared against the MODE_ constants.
         */
        public void onModeSelected(String tag, int mode);
    }

}
