/*
 * Works like an error dialog, except that pressing OK closes the activity that showed it.
 */
package dk.melvania.dme.renvaren;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

public class FatalErrorDialog extends ErrorDialog implements DialogInterface.OnClickListener {

    private Context app;

    public FatalErrorDialog(Context app, int messageId) {
        super(app, messageId);
        this.app = app;
    }

    public FatalErrorDialog(Context app, String message) {
        super(app, message);
        this.app = app;
    }

    /**
     * The cast needs the constructor's Context to be an Activity; any other Context throws
     * ClassCastException when OK is pressed.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((Activity) app).finish();

    }
}
