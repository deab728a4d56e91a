package com.renvaren.tgv.lib;

/**
 * Errors the native library reports through TGVApp error callbacks.
 *
 * The codes are the values exchanged with the native library.
 */
public enum TGVError implements TGVEnum {
    /** The library ran out of memory. */
    OUT_OF_MEMORY(0),
    /** No document agent recognised the document. */
    DOCUMENT_AGENT_MATCH_FAILED(1),
    /** No document agent recognised the document, which held no data. */
    DOCUMENT_AGENT_MATCH_FAILED_NO_DATA(2),
    /** The document could not be translated. */
    DOCUMENT_TRANSLATION_FAILED(3),
    /** An internal error occurred while handling the document. */
    DOCUMENT_INTERNAL_ERROR(4),
    /** The document is password protected. */
    DOCUMENT_PASSWORD_PROTECTED(5),
    /** The document uses an unsupported character set. */
    DOCUMENT_UNSUPPORTED_CHARSET(6),
    /** The settings path has not been configured. */
    SETTINGS_PATH_UNDEFINED(7);

    private final int code;

    private TGVError(int code) {
        this.code = code;
    }

    /**
     * @return The code of this value in the native library.
     */
    public int toInt() {
        return code;
    }
}
