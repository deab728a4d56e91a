package com.renvaren.tgv.lib;

/**
 * Told by a display once it has its size and the document can be started.
 */
public interface TGVDisplayListener {
    /**
     * Called once, when the display has been sized for the first time.
     */
    void onViewReady();
}
