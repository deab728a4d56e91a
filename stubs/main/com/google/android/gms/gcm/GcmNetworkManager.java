/*
 * Stand-in for Google Play services' network manager (com.google.android.gms.gcm.GcmNetworkManager),
 * which no registry serves. It runs a scheduled one-off task on the app's own scheduler: at the
 * start of the task's window, once the network the task needs is connected and, for a task that
 * requires charging, a charger is plugged in (checked again each second until the window ends), it
 * starts the task's GcmTaskService with the tag and extras. A task with
 * updateCurrent false does not replace a pending task of the same tag.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashMap;

public class GcmNetworkManager {
    private static GcmNetworkManager instance;

    private final Context context;
    private final Handler handler;
    /** Pending tasks by service and tag */
    private final HashMap<String, Runnable> pending = new HashMap<String, Runnable>();

    private GcmNetworkManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /** One per application (a new application, as in a new process, gets its own) */
    public static synchronized GcmNetworkManager getInstance(Context context) {
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != application) instance = new GcmNetworkManager(context);
        return instance;
    }

    public synchronized void schedule(final Task task) {
        final String key = task.getServiceName() + "/" + task.getTag();
        Runnable current = pending.get(key);
        if (current != null) {
            if (!task.isUpdateCurrent()) return;
            handler.removeCallbacks(current);
        }
        long startSeconds = 0;
        long endSeconds = 0;
        if (task instanceof OneoffTask) {
            startSeconds = ((OneoffTask) task).getWindowStart();
            endSeconds = ((OneoffTask) task).getWindowEnd();
        }
        final long deadline = SystemClock.uptimeMillis() + endSeconds * 1000L;
        Runnable runner = new Runnable() {
            public void run() {
                if (!conditionsMet(task) && SystemClock.uptimeMillis() < deadline) {
                    handler.postDelayed(this, 1000L);
                    return;
                }
                synchronized (GcmNetworkManager.this) {
                    pending.remove(key);
                }
                Intent intent = new Intent(GcmTaskService.SERVICE_ACTION_EXECUTE_TASK);
                intent.setClassName(context, task.getServiceName());
                intent.putExtra(GcmTaskService.EXTRA_TAG, task.getTag());
                intent.putExtra(GcmTaskService.EXTRA_EXTRAS, task.getExtras());
                context.startService(intent);
            }
        };
        pending.put(key, runner);
        handler.postDelayed(runner, startSeconds * 1000L);
    }

    private boolean conditionsMet(Task task) {
        if (task.getRequiresCharging()) {
            Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery == null || battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == 0) return false;
        }
        if (task.getRequiredNetwork() != Task.NETWORK_STATE_CONNECTED) return true;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
