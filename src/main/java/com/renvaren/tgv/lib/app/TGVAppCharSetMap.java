package com.renvaren.tgv.lib.app;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps native codes to {@link TGVAppCharSet} values.
 */
public final class TGVAppCharSetMap {

  private static TGVAppCharSetMap instance = null;

  private final Map<Integer, TGVAppCharSet> codes = new HashMap<Integer, TGVAppCharSet>();

  private TGVAppCharSetMap() {
    for (TGVAppCharSet value : TGVAppCharSet.values()) {
      codes.put(value.toInt(), value);
    }
  }

  /**
   * @return The shared map.
   */
  public static synchronized TGVAppCharSetMap getInstance() {
    if (instance == null) {
      instance = new TGVAppCharSetMap();
    }
    return instance;
  }

  /**
   * @param code A native code.
   * @return The value with that code, or null for an unknown code.
   */
  public TGVAppCharSet get(int code) {
    return codes.get(code);
  }
}
