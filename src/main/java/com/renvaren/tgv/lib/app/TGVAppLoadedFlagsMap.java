package com.renvaren.tgv.lib.app;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps native codes to {@link TGVAppLoadedFlags} values.
 */
public final class TGVAppLoadedFlagsMap {

  private static TGVAppLoadedFlagsMap instance = null;

  private final Map<Integer, TGVAppLoadedFlags> codes = new HashMap<Integer, TGVAppLoadedFlags>();

  private TGVAppLoadedFlagsMap() {
    for (TGVAppLoadedFlags value : TGVAppLoadedFlags.values()) {
      codes.put(value.toInt(), value);
    }
  }

  /**
   * @return The shared map.
   */
  public static synchronized TGVAppLoadedFlagsMap getInstance() {
    if (instance == null) {
      instance = new TGVAppLoadedFlagsMap();
    }
    return instance;
  }

  /**
   * @param code A native code.
   * @return The value with that code, or null for an unknown code.
   */
  public TGVAppLoadedFlags get(int code) {
    return codes.get(code);
  }
}
