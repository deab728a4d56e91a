package com.renvaren.tgv.lib.flow;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps native codes to {@link TGVFlowResult} values.
 */
public final class TGVFlowResultMap {

    private static TGVFlowResultMap instance = null;

    private final Map<Integer, TGVFlowResult> codes = new HashMap<Integer, TGVFlowResult>();

    private TGVFlowResultMap() {
        for (TGVFlowResult value : TGVFlowResult.values()) {
            codes.put(value.toInt(), value);
        }
    }

    /**
     * @return The shared map.
     */
    public static synchronized TGVFlowResultMap getInstance() {
        if (instance == null) {
            instance = new TGVFlowResultMap();
        }
        return instance;
    }

    /**
     * @param code A native code.
     * @return The value with that code, or null for an unknown code.
     */
    public TGVFlowResult get(int code) {
        return codes.get(code);
    }
}
