package com.renvaren.tgv.lib.request;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * Kinds of transition from one document to another.
 *
 * The codes are the values exchanged with the native library.
 */
public enum TGVRequestTransitionType implements TGVEnum {
    /** The requested path is a local document. */
    DOCUMENT(0),
    /** The requested path is a web address. */
    URL(1);

    private final int code;

    private TGVRequestTransitionType(int code) {
        this.code = code;
    }

    /**
     * @return The code of this value in the native library.
     */
    public int toInt() {
        return code;
    }
}
