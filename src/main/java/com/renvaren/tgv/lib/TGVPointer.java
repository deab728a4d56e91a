package com.renvaren.tgv.lib;

/**
 * Pointer id ranges of the native library.
 */
public enum TGVPointer {
    /** Offset added to the platform's touch pointer ids; touch pointer ids start here. */
    TOUCHBASE(1);

    private final int value;

    private TGVPointer(int value) {
        this.value = value;
    }

    /**
     * @return The first pointer id of the range.
     */
    public int getValue() {
        return value;
    }
}
