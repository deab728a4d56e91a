package com.renvaren.tgv.lib.control;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps native codes to {@link TGVControlState} values.
 */
public final class TGVControlStateMap {

    private static TGVControlStateMap instance = null;

    private final Map<Integer, TGVControlState> codes = new HashMap<Integer, TGVControlState>();

    private TGVControlStateMap() {
        for (TGVControlState value : TGVControlState.values()) {
            codes.put(value.toInt(), value);
        }
    }

    /**
     * @return The shared map.
     */
    public static synchronized TGVControlStateMap getInstance() {
        if (instance == null) {
            instance = new TGVControlStateMap();
        }
        return instance;
    }

    /**
     * @param code A native code.
     * @return The value with that code, or null for an unknown code.
     */
    public TGVControlState get(int code) {
        return codes.get(code);
    }
}
