package com.renvaren.tgv.lib.control;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps native codes to {@link TGVControlViewStateResult} values.
 */
public final class TGVControlViewStateResultMap {

    private static TGVControlViewStateResultMap instance = null;

    private final Map<Integer, TGVControlViewStateResult> codes = new HashMap<Integer, TGVControlViewStateResult>();

    private TGVControlViewStateResultMap() {
        for (TGVControlViewStateResult value : TGVControlViewStateResult.values()) {
            codes.put(value.toInt(), value);
        }
    }

    /**
     * @return The shared map.
     */
    public static synchronized TGVControlViewStateResultMap getInstance() {
        if (instance == null) {
            instance = new TGVControlViewStateResultMap();
        }
        return instance;
    }

    /**
     * @param code A native code.
     * @return The value with that code, or null for an unknown code.
     */
    public TGVControlViewStateResult get(int code) {
        return codes.get(code);
    }
}
