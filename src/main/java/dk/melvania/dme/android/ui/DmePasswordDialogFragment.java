/*
 * A password prompt dialog that hands the typed text and a caller-chosen mode back to the hosting
 * activity. newInstance stores the title resource and mode in the fragment arguments so they
 * survive recreation. onCreateDialog binds the activity as the listener and builds an AlertDialog
 * around a masked text field.
 */
package dk.melvania.dme.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.widget.EditText;

import dk.melvania.dmemail.R;

/**
 * This class just implements a simple password dialog.
 */
public class DmePasswordDialogFragment extends DialogFragment {

    private OnPasswordEnteredListener mListener;

    public interface OnPasswordEnteredListener {
        public void onPasswordEntered(String password, int mode);
    }

    /**
     * The mode is not interpreted here. It is passed back unchanged in onPasswordEntered so the
     * activity can tell prompts apart.
     */
    public static DialogFragment newInstance(int title, int mode) {
        DmePasswordDialogFragment frag = new DmePasswordDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("mode", mode);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        super.onCreateDialog(savedInstanceState);

        final FragmentActivity activity = getActivity();

        try {
            // The hosting activity must implement OnPasswordEnteredListener. Otherwise dialog
            // creation fails with a ClassCastException naming the activity.
            mListener = (OnPasswordEnteredListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnPasswordEnteredListener");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getArguments().getInt("title"));

        final EditText etPassword = new EditText(activity);
        // The password variation masks the typed characters.
        etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        etPassword.setHint(R.string.qtn_G_TXT_PASSWORD);

        builder.setMessage("File is password protected. Please enter password.")
                .setView(etPassword).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Only Ok notifies the listener. Cancel just dismisses without any callback.
                mListener.onPasswordEntered(etPassword.getText().toString(), getArguments().getInt("mode"));
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
