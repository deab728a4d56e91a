package com.renvaren.tgv.lib;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps native codes to {@link TGVError} values.
 */
public final class TGVErrorMap {

    private static TGVErrorMap instance = null;

    private final Map<Integer, TGVError> codes = new HashMap<Integer, TGVError>();

    private TGVErrorMap() {
        for (TGVError value : TGVError.values()) {
            codes.put(value.toInt(), value);
        }
    }

    /**
     * @return The shared map.
     */
    public static synchronized TGVErrorMap getInstance() {
        if (instance == null) {
            instance = new TGVErrorMap();
        }
        return instance;
    }

    /**
     * @param code A native code.
     * @return The value with that code, or null for an unknown code.
     */
    public TGVError get(int code) {
        return codes.get(code);
    }
}
