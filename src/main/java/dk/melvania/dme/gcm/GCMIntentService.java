/*
 * Handles GCM callbacks for the app. Registration results store or clear the device token in the
 * preferences. Errors either notify the user or, when the service is unavailable for now, set a
 * retry alarm whose delay doubles each time. Each non-empty push message becomes a one-off network
 * task run by GCMPushSyncService. The backoff delay is kept in the preferences, while the retry
 * count lives in a static field; a successful registration resets both.
 */
package dk.melvania.dme.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.Task;

import dk.melvania.dme.android.data.DmePreferences;
import dk.melvania.dme.android.ui.DmeToast;
import dk.melvania.dme.data.DmeLogger;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

import java.util.Random;

public class GCMIntentService extends GCMBaseIntentService {

    private static final String TAG = GCMIntentService.class.getSimpleName();
    private static final String INTENT_RETRY = "dk.melvania.dmemail.GCM_RETRY";
    /**
     * Set once when the class is initialized, so each process gets a different random value, and
     * it is sent with every retry intent as the "token" extra.
     */
    private static final String TOKEN = Long.toBinaryString(new Random().nextLong());
    /**
     * Shared by all instances and kept only in memory, so it goes back to zero when the process
     * restarts; otherwise only onRegistered resets it.
     */
    private static int retries = 0;

    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onError(Context context, String errorId) {
        boolean showError;
        // Only SERVICE_NOT_AVAILABLE stays silent and schedules a retry; every other id, known or
        // not, is logged for the user and shown as a toast.
        if ("ACCOUNT_MISSING".equals(errorId)) {
            showError = true;
        } else if ("AUTHENTICATION_FAILED".equals(errorId)) {
            showError = true;
        } else if ("INVALID_PARAMETERS".equals(errorId)) {
            showError = true;
        } else if ("INVALID_SENDER".equals(errorId)) {
            showError = true;
        } else if ("PHONE_REGISTRATION_ERROR".equals(errorId)) {
            showError = true;
        } else if ("SERVICE_NOT_AVAILABLE".equals(errorId)) {
            showError = false;
            scheduleRetry(context);
        } else {
            showError = true;
        }

        if (showError) {
            DmeLogger.userlogTime(context.getString(R.string.pushRegistrationError) + " " + errorId);
            DmeToast.makeText(context, context.getString(R.string.pushRegistrationError) + "\n" + errorId);
        }
    }

    private void scheduleRetry(Context context) {
        // count attempts so the number of retries is capped
        retries++;
        // The count is raised before the check, so calls 1 to 14 set an alarm and call 15 clears
        // the backoff instead. Later calls also land in the else branch until a registration
        // succeeds.
        if (retries < 15) {
            SharedPreferences preferences = DmePreferences.getDmePreferences();
            // Defaults to 60000 ms, so the first retry fires about 60 s after now.
            long backoff = preferences.getLong("GCM_BACKOFF_TIME", 60000L);

            long nextSpan = backoff + SystemClock.elapsedRealtime();
            Intent retryIntent = new Intent(INTENT_RETRY);
            retryIntent.putExtra("token", TOKEN);

            // Request code 0 reuses an equal existing PendingIntent, so a new alarm replaces any
            // retry still pending. Android 12 and later require the mutability flag.
            PendingIntent retryPendingIntent = PendingIntent.getBroadcast(context, 0 /* requestCode */,
                    retryIntent, PendingIntent.FLAG_IMMUTABLE);

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // ELAPSED_REALTIME does not wake the device. On Android 6 and later,
                // setAndAllowWhileIdle still lets the alarm fire while the device is idle.
                am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME, nextSpan, retryPendingIntent);
            } else {
                am.set(AlarmManager.ELAPSED_REALTIME, nextSpan, retryPendingIntent);
            }

            // For example, 60000 becomes 120000 for the next retry, then 240000; after 14
            // doublings the value is about 983 million ms, far below the long range.
            backoff *= 2;

            preferences.edit().putLong("GCM_BACKOFF_TIME", backoff).commit();
        } else {
            SharedPreferences preferences = DmePreferences.getDmePreferences();
            preferences.edit().remove("GCM_BACKOFF_TIME").commit();
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        // A missing or empty message is logged and dropped, and no task is scheduled.
        String msg = intent.getStringExtra("message");
        if (StringUtil.isNullOrEmpty(msg)) {
            Log.e(TAG, "Empty GCM message received.");
            return;
        }

        // The message text travels in the extras, and cut to the 100-character tag limit as the
        // task tag, for GCMPushSyncService to parse. The task runs 1 to 10 s from now once a
        // network is connected. setUpdateCurrent(false) keeps an already scheduled task with the
        // same tag.
        Bundle extras = new Bundle();
        extras.putString("message", msg);
        OneoffTask push = new OneoffTask.Builder()
                .setService(GCMPushSyncService.class)
                .setExecutionWindow(1, 10)
                .setTag(msg.length() > 100 ? msg.substring(0, 100) : msg)
                .setExtras(extras)
                .setUpdateCurrent(false)
                .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
                .setRequiresCharging(false)
                .build();
        GcmNetworkManager instance = GcmNetworkManager.getInstance(this);
        instance.schedule(push);
    }


    @Override
    protected void onRegistered(Context context, String regId) {
        // A success ends the retry cycle, so the count and the stored backoff both go back to
        // their start values.
        setRegId(regId);
        retries = 0;
        SharedPreferences preferences = DmePreferences.getDmePreferences();
        preferences.edit().remove("GCM_BACKOFF_TIME").commit();
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        // Storing null with putString works like removing the key, so the token entry is cleared.
        setRegId(null);
    }

    private void setRegId(String regId) {
        SharedPreferences preferences = DmePreferences.getDmePreferences();
        preferences.edit().putString("GCM Device Token", regId).commit();
    }
}
