/*
 * A one-method callback that is handed an Activity through onActivityChanged.
 */
package dk.melvania.dme.android.ui;

import android.app.Activity;

public interface GAppNotification {
    public void onActivityChanged(Activity activity);
}
