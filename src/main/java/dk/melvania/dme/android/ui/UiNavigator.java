/*
 * Keeps one app-wide Intent: setIntent stores the given activity's launch intent only when it
 * carries an action, resetIntent clears it, and getIntent may return null.
 */
package dk.melvania.dme.android.ui;

import android.app.Activity;
import android.content.Intent;

public class UiNavigator {

    private static Intent uiIntent;

    public static void setIntent(Activity currentActivity) {
        Intent intent = currentActivity.getIntent();
        if (intent.getAction() != null) {
            uiIntent = intent;
        }
    }

    public static Intent getIntent() {
        return uiIntent;
    }

    public static void resetIntent() {
        uiIntent = null;
    }
}
