package com.renvaren.tgv.lib.fileviewer;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * Directions of a file viewer page turn.
 *
 * The codes are the values exchanged with the native library.
 */
public enum TGVFileviewerPageTurn implements TGVEnum {
    /** Turn to the next page. */
    FORWARD(0),
    /** Turn to the previous page. */
    BACKWARD(1);

    private final int code;

    private TGVFileviewerPageTurn(int code) {
        this.code = code;
    }

    /**
     * @return The code of this value in the native library.
     */
    public int toInt() {
        return code;
    }
}
