package com.renvaren.tgv.lib.request;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * Kinds of spreadsheet cell edit.
 *
 * The codes are the values exchanged with the native library.
 */
public enum TGVRequestExcelCellCategory implements TGVEnum {
    /** Plain cell text. */
    TEXT(0),
    /** A formula, with formula categories offered in the cell type data. */
    FORMULA(1);

    private final int code;

    private TGVRequestExcelCellCategory(int code) {
        this.code = code;
    }

    /**
     * @return The code of this value in the native library.
     */
    public int toInt() {
        return code;
    }
}
