package com.renvaren.tgv.lib.flow;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps native codes to {@link TGVFlowMode} values.
 */
public final class TGVFlowModeMap {

    private static TGVFlowModeMap instance = null;

    private final Map<Integer, TGVFlowMode> codes = new HashMap<Integer, TGVFlowMode>();

    private TGVFlowModeMap() {
        for (TGVFlowMode value : TGVFlowMode.values()) {
            codes.put(value.toInt(), value);
        }
    }

    /**
     * @return The shared map.
     */
    public static synchronized TGVFlowModeMap getInstance() {
        if (instance == null) {
            instance = new TGVFlowModeMap();
        }
        return instance;
    }

    /**
     * @param code A native code.
     * @return The value with that code, or null for an unknown code.
     */
    public TGVFlowMode get(int code) {
        return codes.get(code);
    }
}
