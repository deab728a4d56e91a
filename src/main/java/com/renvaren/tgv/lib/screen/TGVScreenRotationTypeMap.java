package com.renvaren.tgv.lib.screen;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps native codes to {@link TGVScreenRotationType} values.
 */
public final class TGVScreenRotationTypeMap {

    private static TGVScreenRotationTypeMap instance = null;

    private final Map<Integer, TGVScreenRotationType> codes = new HashMap<Integer, TGVScreenRotationType>();

    private TGVScreenRotationTypeMap() {
        for (TGVScreenRotationType value : TGVScreenRotationType.values()) {
            codes.put(value.toInt(), value);
        }
    }

    /**
     * @return The shared map.
     */
    public static synchronized TGVScreenRotationTypeMap getInstance() {
        if (instance == null) {
            instance = new TGVScreenRotationTypeMap();
        }
        return instance;
    }

    /**
     * @param code A native code.
     * @return The value with that code, or null for an unknown code.
     */
    public TGVScreenRotationType get(int code) {
        return codes.get(code);
    }
}
