/*
 * Stand-in for the old Google Cloud Messaging client library (gcm.jar,
 * com.google.android.gcm.GCMRegistrar), which no registry serves. Only the members DME calls.
 * Registration goes, as with the real library, through the GCM service of the phone (the package
 * com.google.android.gsf): checkDevice fails when the phone has none, register asks it by
 * broadcast, and the registration id it returns is kept in the preferences by
 * GCMBaseIntentService.
 */
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

public final class GCMRegistrar {

    /** Package of the phone's GCM service */
    public static final String GSF_PACKAGE = "com.google.android.gsf";

    static final String PREFERENCES = "com.google.android.gcm";
    static final String PROPERTY_REG_ID = "regId";

    static final String INTENT_TO_GCM_REGISTRATION = "com.google.android.c2dm.intent.REGISTER";
    static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
    static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_SENDER = "sender";
    static final String EXTRA_APPLICATION_PENDING_INTENT = "app";

    /**
     * @throws UnsupportedOperationException when the phone has no GCM service
     */
    public static void checkDevice(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
        }
    }

    /**
     * @throws IllegalStateException when the app declares no receiver for GCM messages
     */
    public static void checkManifest(Context context) {
        Intent intent = new Intent(INTENT_FROM_GCM_MESSAGE);
        intent.setPackage(context.getPackageName());
        if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
            throw new IllegalStateException("No receiver for action " + INTENT_FROM_GCM_MESSAGE);
        }
    }

    /**
     * Asks the phone's GCM service to register the app for the senders.
     */
    public static void register(Context context, String... senderIds) {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No sender id");
        }
        StringBuilder senders = new StringBuilder();
        for (String sender : senderIds) {
            if (senders.length() > 0) senders.append(',');
            senders.append(sender);
        }
        Intent intent = new Intent(INTENT_TO_GCM_REGISTRATION);
        intent.setPackage(GSF_PACKAGE);
        intent.putExtra(EXTRA_APPLICATION_PENDING_INTENT,
                PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        intent.putExtra(EXTRA_SENDER, senders.toString());
        context.startService(intent);
    }

    /**
     * @return the registration id kept for the app, "" when it is not registered
     */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    static void setRegistrationId(Context context, String regId) {
        getPreferences(context).edit().putString(PROPERTY_REG_ID, regId == null ? "" : regId).commit();
    }

    /**
     * Called when the app's main activity ends; forgets a registration that never completed.
     */
    public static void onDestroy(Context context) {
        if (getRegistrationId(context).length() == 0) {
            getPreferences(context).edit().remove(PROPERTY_REG_ID).commit();
        }
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
