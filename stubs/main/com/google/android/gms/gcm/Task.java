/*
 * Stand-in for Google Play services' GCM network manager task (com.google.android.gms.gcm.Task),
 * which no registry serves. Only the members DME calls: the task's service, tag and conditions.
 */
package com.google.android.gms.gcm;

import android.os.Bundle;

public abstract class Task {
    public static final int NETWORK_STATE_CONNECTED = 0;

    private final String serviceName;
    private final String tag;
    private final boolean updateCurrent;
    private final int requiredNetwork;
    private final boolean requiresCharging;
    private final Bundle extras;

    protected Task(Builder builder) {
        if (builder.serviceName == null) throw new IllegalArgumentException("Must provide a service");
        if (builder.tag == null) throw new IllegalArgumentException("Must provide a tag");
        if (builder.tag.length() > 100) throw new IllegalArgumentException("Tag is larger than max permissible tag length (100)");
        serviceName = builder.serviceName;
        tag = builder.tag;
        updateCurrent = builder.updateCurrent;
        requiredNetwork = builder.requiredNetwork;
        requiresCharging = builder.requiresCharging;
        extras = builder.extras;
    }

    public String getServiceName() { return serviceName; }
    public String getTag() { return tag; }
    public boolean isUpdateCurrent() { return updateCurrent; }
    public int getRequiredNetwork() { return requiredNetwork; }
    public boolean getRequiresCharging() { return requiresCharging; }
    public Bundle getExtras() { return extras; }

    public abstract static class Builder {
        protected String serviceName;
        protected String tag;
        protected boolean updateCurrent;
        protected int requiredNetwork = NETWORK_STATE_CONNECTED;
        protected boolean requiresCharging;
        protected Bundle extras;

        public abstract Task build();
    }
}
