package com.renvaren.tgv.lib.control;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * State of a pan or zoom gesture.
 *
 * The codes are the values exchanged with the native library.
 */
public enum TGVControlState implements TGVEnum {
    /** The gesture starts. */
    START(0),
    /** The gesture continues. */
    MOVE(1),
    /** The gesture ends. */
    END(2);

    private final int code;

    private TGVControlState(int code) {
        this.code = code;
    }

    /**
     * @return The code of this value in the native library.
     */
    public int toInt() {
        return code;
    }
}
