package com.renvaren.tgv.lib.config;

/**
 * The name of a configuration option of the native library, as passed to TGVConfig.
 */
public class TGVConfigString {

    private final String name;

    public TGVConfigString(String name) {
        this.name = name;
    }

    /**
     * @return The option name as the native library knows it.
     */
    @Override
    public String toString() {
        return name;
    }
}
