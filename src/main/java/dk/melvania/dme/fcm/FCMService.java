package dk.melvania.dme.fcm;

import android.util.Log;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.Task;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import dk.melvania.dme.gcm.GCMPushSyncService;

public class FCMService extends FirebaseMessagingService {

    private static final String TAG = FCMService.class.getSimpleName();

    public FCMService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage __remoteMessage) {
        Log.i(TAG,"onMessageReceived start");

        // A message with a notification payload is only logged; any data it carries is ignored.
        if (__remoteMessage.getNotification() != null) {
            RemoteMessage.Notification notification = __remoteMessage.getNotification();
            String title = notification.getTitle();
            String body = notification.getBody();

            Log.i(TAG,"onMessageReceived title="+title);
            Log.i(TAG,"onMessageReceived body="+body);

            return;
        }
        // A message with neither payload does nothing.
        if (__remoteMessage.getData().size() > 0) {
            String message = __remoteMessage.getData().get("message");

            Log.i(TAG,"onMessageReceived message="+message);

            // Runs once, 1 to 10 seconds from now, on a connected network; the "message" value is
            // the tag, and setUpdateCurrent(false) keeps an already scheduled task with that tag.
            OneoffTask oneoffTask = new OneoffTask.Builder()
                .setService(GCMPushSyncService.class)
                .setExecutionWindow(1, 10)
                .setTag(message)
                .setUpdateCurrent(false)
                .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
                .setRequiresCharging(false)
                .build();
            GcmNetworkManager.getInstance(this).schedule(oneoffTask);
        }
    }
}
