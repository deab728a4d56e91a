package com.renvaren.tgv.lib.control;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * Positions the view can be panned to.
 *
 * The codes are the values exchanged with the native library.
 */
public enum TGVControlPosition implements TGVEnum {
    /** Top of the document. */
    TOP(0),
    /** Bottom of the document. */
    BOTTOM(1),
    /** Left edge of the document. */
    LEFT(2),
    /** Right edge of the document. */
    RIGHT(3);

    private final int code;

    private TGVControlPosition(int code) {
        this.code = code;
    }

    /**
     * @return The code of this value in the native library.
     */
    public int toInt() {
        return code;
    }
}
