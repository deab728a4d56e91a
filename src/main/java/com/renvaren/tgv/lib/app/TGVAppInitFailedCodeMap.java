package com.renvaren.tgv.lib.app;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps native codes to {@link TGVAppInitFailedCode} values.
 */
public final class TGVAppInitFailedCodeMap {

  private static TGVAppInitFailedCodeMap instance = null;

  private final Map<Integer, TGVAppInitFailedCode> codes = new HashMap<Integer, TGVAppInitFailedCode>();

  private TGVAppInitFailedCodeMap() {
    for (TGVAppInitFailedCode value : TGVAppInitFailedCode.values()) {
      codes.put(value.toInt(), value);
    }
  }

  /**
   * @return The shared map.
   */
  public static synchronized TGVAppInitFailedCodeMap getInstance() {
    if (instance == null) {
      instance = new TGVAppInitFailedCodeMap();
    }
    return instance;
  }

  /**
   * @param code A native code.
   * @return The value with that code, or null for an unknown code.
   */
  public TGVAppInitFailedCode get(int code) {
    return codes.get(code);
  }
}
