package com.renvaren.tgv.lib.flow;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * Text sizes for flow mode.
 *
 * The codes are the values exchanged with the native library.
 */
public enum TGVFlowModeTextSize implements TGVEnum {
    /** Small text. */
    SMALL(0),
    /** Medium text. */
    MEDIUM(1),
    /** Large text. */
    LARGE(2);

    private final int code;

    private TGVFlowModeTextSize(int code) {
        this.code = code;
    }

    /**
     * @return The code of this value in the native library.
     */
    public int toInt() {
        return code;
    }
}
