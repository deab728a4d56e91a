package com.renvaren.tgv.lib.config;

import java.util.EventListener;

/**
 * Receives the events of {@link TGVConfig}.
 */
public interface TGVConfigEventListener extends EventListener {

    /**
     * Called when the library is ready to take its configuration.
     */
    void onConfigReady();
}
