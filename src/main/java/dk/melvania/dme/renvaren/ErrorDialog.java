/*
 * Shows an error dialog with a standard title and a single OK button, built from a string resource
 * id or a literal message.
 */
package dk.melvania.dme.renvaren;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import dk.melvania.dmemail.R;

public class ErrorDialog extends AlertDialog implements DialogInterface.OnClickListener {
    public ErrorDialog(Context app, int messageId) {
        super(app);
        setTitle(app.getString(R.string.error_dialog_title));
        setMessage(app.getString(messageId));
        // The back key and outside touches cannot close it, so the OK button is the only way out.
        setCancelable(false);
        setButton(app.getString(android.R.string.ok), this);
    }

    public ErrorDialog(Context app, String message) {
        super(app);
        setTitle(app.getString(R.string.error_dialog_title));
        setMessage(message);
        setCancelable(false);
        setButton(app.getString(android.R.string.ok), this);
    }


    /**
     * Does nothing here; pressing the AlertDialog button closes the dialog anyway. Subclasses
     * override this to add behaviour.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

}
