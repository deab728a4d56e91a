package com.renvaren.tgv.lib.screen;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * Rotation of the screen contents.
 *
 * The codes are the values exchanged with the native library.
 */
public enum TGVScreenRotationType implements TGVEnum {
    /** No rotation. */
    ROTATION_0(0),
    /** Rotated by 90 degrees. */
    ROTATION_90(1),
    /** Rotated by 180 degrees. */
    ROTATION_180(2),
    /** Rotated by 270 degrees. */
    ROTATION_270(3);

    private final int code;

    private TGVScreenRotationType(int code) {
        this.code = code;
    }

    /**
     * @return The code of this value in the native library.
     */
    public int toInt() {
        return code;
    }
}
