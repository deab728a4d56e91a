package com.renvaren.tgv.lib.flow;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * Result of a flow mode request.
 *
 * The codes are the values exchanged with the native library.
 */
public enum TGVFlowResult implements TGVEnum {
    /** The request failed. */
    FAILURE(0),
    /** The request succeeded. */
    SUCCESS(1),
    /** The document type does not support flow mode. */
    UNSUPPORTED_FILE_TYPE(2);

    private final int code;

    private TGVFlowResult(int code) {
        this.code = code;
    }

    /**
     * @return The code of this value in the native library.
     */
    public int toInt() {
        return code;
    }
}
