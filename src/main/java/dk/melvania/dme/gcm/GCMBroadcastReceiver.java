/*
 * Makes the GCM library deliver its intents to this app's GCMIntentService, named by its canonical
 * class name.
 */
package dk.melvania.dme.gcm;

import android.content.Context;

public class GCMBroadcastReceiver extends com.google.android.gcm.GCMBroadcastReceiver {

    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return GCMIntentService.class.getCanonicalName();
    }

}
