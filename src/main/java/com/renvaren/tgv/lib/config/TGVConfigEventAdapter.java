package com.renvaren.tgv.lib.config;

/**
 * A {@link TGVConfigEventListener} that ignores every event; extend it and override the events
 * of interest.
 */
public class TGVConfigEventAdapter implements TGVConfigEventListener {

    @Override
    public void onConfigReady() {
    }
}
