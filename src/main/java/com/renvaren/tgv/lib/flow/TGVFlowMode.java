package com.renvaren.tgv.lib.flow;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * Flow (reflowed text) modes of the document view.
 *
 * The codes are the values exchanged with the native library.
 */
public enum TGVFlowMode implements TGVEnum {
    /** The document is shown with its own layout. */
    OFF(0),
    /** The text is reflowed to the screen width. */
    ON(1);

    private final int code;

    private TGVFlowMode(int code) {
        this.code = code;
    }

    /**
     * @return The code of this value in the native library.
     */
    public int toInt() {
        return code;
    }
}
