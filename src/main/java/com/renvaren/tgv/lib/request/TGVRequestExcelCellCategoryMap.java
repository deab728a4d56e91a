package com.renvaren.tgv.lib.request;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps native codes to {@link TGVRequestExcelCellCategory} values.
 */
public final class TGVRequestExcelCellCategoryMap {

    private static TGVRequestExcelCellCategoryMap instance = null;

    private final Map<Integer, TGVRequestExcelCellCategory> codes = new HashMap<Integer, TGVRequestExcelCellCategory>();

    private TGVRequestExcelCellCategoryMap() {
        for (TGVRequestExcelCellCategory value : TGVRequestExcelCellCategory.values()) {
            codes.put(value.toInt(), value);
        }
    }

    /**
     * @return The shared map.
     */
    public static synchronized TGVRequestExcelCellCategoryMap getInstance() {
        if (instance == null) {
            instance = new TGVRequestExcelCellCategoryMap();
        }
        return instance;
    }

    /**
     * @param code A native code.
     * @return The value with that code, or null for an unknown code.
     */
    public TGVRequestExcelCellCategory get(int code) {
        return codes.get(code);
    }
}
