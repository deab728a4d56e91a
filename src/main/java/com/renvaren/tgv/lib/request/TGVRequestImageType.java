package com.renvaren.tgv.lib.request;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * Sources of an image requested by the native library.
 *
 * The codes are the values exchanged with the native library.
 */
public enum TGVRequestImageType implements TGVEnum {
    /** Take a picture with the camera. */
    CAMERA(0),
    /** Pick a picture from the gallery. */
    GALLERY(1);

    private final int code;

    private TGVRequestImageType(int code) {
        this.code = code;
    }

    /**
     * @return The code of this value in the native library.
     */
    public int toInt() {
        return code;
    }
}
