package com.renvaren.tgv.lib.request;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps native codes to {@link TGVRequestTransitionType} values.
 */
public final class TGVRequestTransitionTypeMap {

    private static TGVRequestTransitionTypeMap instance = null;

    private final Map<Integer, TGVRequestTransitionType> codes = new HashMap<Integer, TGVRequestTransitionType>();

    private TGVRequestTransitionTypeMap() {
        for (TGVRequestTransitionType value : TGVRequestTransitionType.values()) {
            codes.put(value.toInt(), value);
        }
    }

    /**
     * @return The shared map.
     */
    public static synchronized TGVRequestTransitionTypeMap getInstance() {
        if (instance == null) {
            instance = new TGVRequestTransitionTypeMap();
        }
        return instance;
    }

    /**
     * @param code A native code.
     * @return The value with that code, or null for an unknown code.
     */
    public TGVRequestTransitionType get(int code) {
        return codes.get(code);
    }
}
