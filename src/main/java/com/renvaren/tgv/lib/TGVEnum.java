package com.renvaren.tgv.lib;

/**
 * An enumerated value that is passed to the native library as its integer code.
 */
public interface TGVEnum {
    /**
     * @return The code of this value in the native library.
     */
    int toInt();
}
