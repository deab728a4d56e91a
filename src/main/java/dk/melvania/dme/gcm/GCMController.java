package dk.melvania.dme.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import dk.melvania.dme.G;
import dk.melvania.dme.android.data.DmePreferences;

public class GCMController {

    private final static String TAG = GCMController.class.getSimpleName();

    /**
     * Registers the device with Google Cloud Messaging when GCM is supported and enabled. If the device already
     * has a registration id, that id is stored in the preferences instead.
     */
    public static void register(Context context) {
        // Does nothing unless the device passes the GCM checks and push is enabled in settings.
        if (!isSupported(context) || !isEnabled()) {
            return;
        }

        String regId = GCMRegistrar.getRegistrationId(context);
        // An empty id means the device is not registered yet. The result arrives later,
        // asynchronously, in GCMIntentService.onRegistered or onError.
        if (regId.equals("")) {
            try {
                GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
            } catch (IllegalStateException e) {
                android.util.Log.e(TAG, "Could not register this device.");
                // Just catch exception and return, and check the error when received from GCMIntentService.
            }
        } else {
            // Already registered, so store the existing id without contacting GCM.
            SharedPreferences preferences = DmePreferences.getDmePreferences();
            preferences.edit().putString("GCM Device Token", regId).commit();
        }
    }

    private static boolean isEnabled() {
        return G.instance.getSettings().getNetworkPush().getGCMEnabled().getValue();
    }

    /**
     * Returns false if checkDevice or checkManifest throws any exception, so callers never see the
     * failure itself.
     */
    public static boolean isSupported(Context context) {
        boolean result = false;

        //noinspection EmptyCatchBlock
        try {
            GCMRegistrar.checkDevice(context);
            GCMRegistrar.checkManifest(context);
            result = true;
        } catch (android.os.NetworkOnMainThreadException e) {
            // ignore and return the result false.
        } catch (UnsupportedOperationException e) {
            // ignore and return the result false.
        } catch (Exception e) {
            // ignore and return the result false.
        }

        return result;
    }

    public static void onDestroy(Context context) {
        GCMRegistrar.onDestroy(context);
    }
}
