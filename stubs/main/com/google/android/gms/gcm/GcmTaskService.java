/*
 * Stand-in for Google Play services' task service (com.google.android.gms.gcm.GcmTaskService),
 * which no registry serves. GcmNetworkManager starts it with the action ACTION_TASK_READY and
 * the task's tag and extras; the task runs on a worker thread through onRunTask, and the service stops when
 * no task is left.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {
    public static final String SERVICE_ACTION_EXECUTE_TASK = "com.google.android.gms.gcm.ACTION_TASK_READY";
    public static final String EXTRA_TAG = "tag";
    public static final String EXTRA_EXTRAS = "extras";

    private int running;

    public abstract int onRunTask(TaskParams params);

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent == null || !SERVICE_ACTION_EXECUTE_TASK.equals(intent.getAction())) {
            stopSelfIfIdle(startId);
            return START_NOT_STICKY;
        }
        final TaskParams params = new TaskParams(intent.getStringExtra(EXTRA_TAG), intent.getBundleExtra(EXTRA_EXTRAS));
        synchronized (this) {
            running++;
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    onRunTask(params);
                } finally {
                    synchronized (GcmTaskService.this) {
                        running--;
                    }
                    stopSelfIfIdle(startId);
                }
            }
        }, "GcmTaskService").start();
        return START_NOT_STICKY;
    }

    private synchronized void stopSelfIfIdle(int startId) {
        if (running == 0) stopSelf(startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
