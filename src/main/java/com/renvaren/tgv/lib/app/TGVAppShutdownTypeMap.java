package com.renvaren.tgv.lib.app;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps native codes to {@link TGVAppShutdownType} values.
 */
public final class TGVAppShutdownTypeMap {

  private static TGVAppShutdownTypeMap instance = null;

  private final Map<Integer, TGVAppShutdownType> codes = new HashMap<Integer, TGVAppShutdownType>();

  private TGVAppShutdownTypeMap() {
    for (TGVAppShutdownType value : TGVAppShutdownType.values()) {
      codes.put(value.toInt(), value);
    }
  }

  /**
   * @return The shared map.
   */
  public static synchronized TGVAppShutdownTypeMap getInstance() {
    if (instance == null) {
      instance = new TGVAppShutdownTypeMap();
    }
    return instance;
  }

  /**
   * @param code A native code.
   * @return The value with that code, or null for an unknown code.
   */
  public TGVAppShutdownType get(int code) {
    return codes.get(code);
  }
}
