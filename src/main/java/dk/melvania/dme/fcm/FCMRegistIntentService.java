/*
 * Background service that fetches the current Firebase instance ID token and stores it in the app
 * preferences under the key GCM Device Token; when no token is available yet, nothing is stored.
 */
package dk.melvania.dme.fcm;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import dk.melvania.dme.android.data.DmePreferences;

public class FCMRegistIntentService extends IntentService {
    private static final String TAG = FCMRegistIntentService.class.getSimpleName();

    public FCMRegistIntentService() {
        super("");
    }

    public FCMRegistIntentService(String __name) {
        super(__name);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent __intent) {

        String token = FirebaseInstanceId.getInstance().getToken();

        Log.i(TAG,"onHandleIntent start");
        Log.i(TAG,"onHandleIntent token="+(token==null ? "null" : "<received>"));

        if (token==null) return;
        setRegId(token);
    }

    /**
     * Overwrites any earlier token; commit writes synchronously, so this call blocks until the
     * preference is saved.
     */
    public static void setRegId(String __regId) {
        DmePreferences.getDmePreferences().edit().putString("GCM Device Token",__regId).commit();
    }
}
