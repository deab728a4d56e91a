package com.renvaren.tgv.lib.request;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps native codes to {@link TGVRequestUploadDocumentType} values.
 */
public final class TGVRequestUploadDocumentTypeMap {

    private static TGVRequestUploadDocumentTypeMap instance = null;

    private final Map<Integer, TGVRequestUploadDocumentType> codes = new HashMap<Integer, TGVRequestUploadDocumentType>();

    private TGVRequestUploadDocumentTypeMap() {
        for (TGVRequestUploadDocumentType value : TGVRequestUploadDocumentType.values()) {
            codes.put(value.toInt(), value);
        }
    }

    /**
     * @return The shared map.
     */
    public static synchronized TGVRequestUploadDocumentTypeMap getInstance() {
        if (instance == null) {
            instance = new TGVRequestUploadDocumentTypeMap();
        }
        return instance;
    }

    /**
     * @param code A native code.
     * @return The value with that code, or null for an unknown code.
     */
    public TGVRequestUploadDocumentType get(int code) {
        return codes.get(code);
    }
}
