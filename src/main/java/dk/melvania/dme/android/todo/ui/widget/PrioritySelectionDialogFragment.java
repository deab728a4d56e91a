/*
 * Shows a dialog listing priority names from a string-array resource and reports the tapped entry
 * to the hosting activity. onAttach takes the activity as the listener, so a host that does not
 * implement OnPrioritySelectedListener fails at attach with a ClassCastException carrying a
 * readable message. onCreateDialog builds the list, and each tap calls back with a fixed tag and
 * the priority number.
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

public class PrioritySelectionDialogFragment extends DialogFragment {

    private OnPrioritySelectedListener listener;

    public static PrioritySelectionDialogFragment newInstance() {
        return new PrioritySelectionDialogFragment();
    }
    
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            // The listener is set here, before onCreateDialog runs, so the click handler can call
            // it.
            listener = (OnPrioritySelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    activity.toString() + " must implement OnPrioritySelectedListener");
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Priority names; the selected index is reported 1-based
        Resources res = getResources();
        final String[] priorityNames = res.getStringArray(R.array.priority_array);
        
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.Priority);
        builder.setItems(priorityNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                listener.onPrioritySelected("PRIORITY_DIALOG_TAG", which + 1);
            }
        });
        
        // Create the AlertDialog object and return it
        return builder.create();
    }
    
    public interface OnPrioritySelectedListener {
        /**
         * From this fragment the tag is always "PRIORITY_DIALOG_TAG", so a host can tell this
         * callback apart from others.
         */
        public void onPrioritySelected(String tag, int item);
    }
    

}
