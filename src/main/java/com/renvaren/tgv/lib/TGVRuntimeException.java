package com.renvaren.tgv.lib;

/**
 * Thrown when the native library cannot be used, for example when no native context exists for
 * the calling thread.
 */
public class TGVRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TGVRuntimeException(String message) {
        super(message);
    }
}
