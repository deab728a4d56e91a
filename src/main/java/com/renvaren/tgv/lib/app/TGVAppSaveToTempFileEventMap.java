package com.renvaren.tgv.lib.app;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps native codes to {@link TGVAppSaveToTempFileEvent} values.
 */
public final class TGVAppSaveToTempFileEventMap {

  private static TGVAppSaveToTempFileEventMap instance = null;

  private final Map<Integer, TGVAppSaveToTempFileEvent> codes = new HashMap<Integer, TGVAppSaveToTempFileEvent>();

  private TGVAppSaveToTempFileEventMap() {
    for (TGVAppSaveToTempFileEvent value : TGVAppSaveToTempFileEvent.values()) {
      codes.put(value.toInt(), value);
    }
  }

  /**
   * @return The shared map.
   */
  public static synchronized TGVAppSaveToTempFileEventMap getInstance() {
    if (instance == null) {
      instance = new TGVAppSaveToTempFileEventMap();
    }
    return instance;
  }

  /**
   * @param code A native code.
   * @return The value with that code, or null for an unknown code.
   */
  public TGVAppSaveToTempFileEvent get(int code) {
    return codes.get(code);
  }
}
