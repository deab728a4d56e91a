package com.renvaren.tgv.lib.request;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * Kinds of document upload.
 *
 * The codes are the values exchanged with the native library.
 */
public enum TGVRequestUploadDocumentType implements TGVEnum {
    /** Save under the original name. */
    SAVE(0),
    /** Save under a new name. */
    SAVE_AS(1);

    private final int code;

    private TGVRequestUploadDocumentType(int code) {
        this.code = code;
    }

    /**
     * @return The code of this value in the native library.
     */
    public int toInt() {
        return code;
    }
}
