package com.renvaren.tgv.lib.request;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * Results the application gives to a user request.
 *
 * The codes are the values exchanged with the native library.
 */
public enum TGVRequestResultType implements TGVEnum {
    /** The request was accepted. */
    ACCEPTED(0),
    /** The request was rejected. */
    REJECTED(1),
    /** The request failed. */
    ERROR(2);

    private final int code;

    private TGVRequestResultType(int code) {
        this.code = code;
    }

    /**
     * @return The code of this value in the native library.
     */
    public int toInt() {
        return code;
    }
}
