package com.renvaren.tgv.lib.control;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * Result of a view state request.
 *
 * The codes are the values exchanged with the native library.
 */
public enum TGVControlViewStateResult implements TGVEnum {
    /** The request succeeded. */
    SUCCESS(0),
    /** The request failed. */
    FAILURE(1);

    private final int code;

    private TGVControlViewStateResult(int code) {
        this.code = code;
    }

    /**
     * @return The code of this value in the native library.
     */
    public int toInt() {
        return code;
    }
}
