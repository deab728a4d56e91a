package dk.melvania.dme.fcm;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.Task;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import dk.melvania.dme.gcm.GCMPushSyncService;

public class FCMService extends FirebaseMessagingService {

    private static final String TAG = FCMService.class.getSimpleName();

    // Longest tag that GcmNetworkManager accepts for a task.
    private static final int MAX_TASK_TAG_LENGTH = 100;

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

            String taskTag = message != null ? message : TAG;
            if (taskTag.length() > MAX_TASK_TAG_LENGTH) {
                taskTag = taskTag.substring(0, MAX_TASK_TAG_LENGTH);
            }

            // Runs once, 1 to 10 seconds from now, on a connected network; the "message" value, cut to
            // the tag limit (or the class tag when absent), is the tag, and setUpdateCurrent(false)
            // keeps an already scheduled task with that tag. The whole message goes in the extras.
            Bundle extras = new Bundle();
            extras.putString("message", message);
            OneoffTask oneoffTask = new OneoffTask.Builder()
                .setService(GCMPushSyncService.class)
                .setExecutionWindow(1, 10)
                .setTag(taskTag)
                .setExtras(extras)
                .setUpdateCurrent(false)
                .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
                .setRequiresCharging(false)
                .build();
            GcmNetworkManager.getInstance(this).schedule(oneoffTask);
        }
    }
}
