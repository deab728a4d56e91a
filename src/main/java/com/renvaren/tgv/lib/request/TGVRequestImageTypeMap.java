package com.renvaren.tgv.lib.request;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps native codes to {@link TGVRequestImageType} values.
 */
public final class TGVRequestImageTypeMap {

    private static TGVRequestImageTypeMap instance = null;

    private final Map<Integer, TGVRequestImageType> codes = new HashMap<Integer, TGVRequestImageType>();

    private TGVRequestImageTypeMap() {
        for (TGVRequestImageType value : TGVRequestImageType.values()) {
            codes.put(value.toInt(), value);
        }
    }

    /**
     * @return The shared map.
     */
    public static synchronized TGVRequestImageTypeMap getInstance() {
        if (instance == null) {
            instance = new TGVRequestImageTypeMap();
        }
        return instance;
    }

    /**
     * @param code A native code.
     * @return The value with that code, or null for an unknown code.
     */
    public TGVRequestImageType get(int code) {
        return codes.get(code);
    }
}
