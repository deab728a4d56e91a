/*
 * Stand-in for Google Play services' one-off task (com.google.android.gms.gcm.OneoffTask), which
 * no registry serves: a task run once within an execution window (seconds from now).
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.os.Bundle;

public class OneoffTask extends Task {
    private final long windowStart;
    private final long windowEnd;

    private OneoffTask(Builder builder) {
        super(builder);
        if (builder.windowStart < 0 || builder.windowEnd < builder.windowStart) {
            throw new IllegalArgumentException("Invalid execution window");
        }
        windowStart = builder.windowStart;
        windowEnd = builder.windowEnd;
    }

    /** Earliest start in seconds from scheduling */
    public long getWindowStart() { return windowStart; }

    /** Latest start in seconds from scheduling */
    public long getWindowEnd() { return windowEnd; }

    public static class Builder extends Task.Builder {
        private long windowStart = -1;
        private long windowEnd = -1;

        public Builder setService(Class<? extends Service> service) {
            serviceName = service.getName();
            return this;
        }

        public Builder setExecutionWindow(long windowStartSeconds, long windowEndSeconds) {
            windowStart = windowStartSeconds;
            windowEnd = windowEndSeconds;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setUpdateCurrent(boolean updateCurrent) {
            this.updateCurrent = updateCurrent;
            return this;
        }

        public Builder setRequiredNetwork(int requiredNetwork) {
            this.requiredNetwork = requiredNetwork;
            return this;
        }

        public Builder setRequiresCharging(boolean requiresCharging) {
            this.requiresCharging = requiresCharging;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        @Override
        public OneoffTask build() {
            return new OneoffTask(this);
        }
    }
}
