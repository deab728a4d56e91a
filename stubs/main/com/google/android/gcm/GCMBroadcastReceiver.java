/*
 * Stand-in for the old Google Cloud Messaging client library's receiver
 * (com.google.android.gcm.GCMBroadcastReceiver), which no registry serves. It hands each GCM
 * broadcast (registration result, message) to the app's intent service, whose class name
 * getGCMIntentServiceClassName gives.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        String className = getGCMIntentServiceClassName(context);
        Intent serviceIntent = new Intent(intent);
        serviceIntent.setClassName(context, className);
        context.startService(serviceIntent);
        if (isOrderedBroadcast()) {
            setResult(android.app.Activity.RESULT_OK, null, null);
        }
    }

    /**
     * @return the class name of the app's GCMBaseIntentService; by default
     * {package}.GCMIntentService
     */
    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
