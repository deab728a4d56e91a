/*
 * Stand-in for Google Play services' task parameters (com.google.android.gms.gcm.TaskParams),
 * which no registry serves: what a GcmTaskService is given when its task runs.
 */
package com.google.android.gms.gcm;

public class TaskParams {
    private final String tag;

    public TaskParams(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
