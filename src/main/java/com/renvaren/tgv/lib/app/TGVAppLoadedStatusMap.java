package com.renvaren.tgv.lib.app;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps native codes to {@link TGVAppLoadedStatus} values.
 */
public final class TGVAppLoadedStatusMap {

  private static TGVAppLoadedStatusMap instance = null;

  private final Map<Integer, TGVAppLoadedStatus> codes = new HashMap<Integer, TGVAppLoadedStatus>();

  private TGVAppLoadedStatusMap() {
    for (TGVAppLoadedStatus value : TGVAppLoadedStatus.values()) {
      codes.put(value.toInt(), value);
    }
  }

  /**
   * @return The shared map.
   */
  public static synchronized TGVAppLoadedStatusMap getInstance() {
    if (instance == null) {
      instance = new TGVAppLoadedStatusMap();
    }
    return instance;
  }

  /**
   * @param code A native code.
   * @return The value with that code, or null for an unknown code.
   */
  public TGVAppLoadedStatus get(int code) {
    return codes.get(code);
  }
}
