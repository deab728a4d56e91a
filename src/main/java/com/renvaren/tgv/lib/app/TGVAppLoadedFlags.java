package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * Attributes of a loaded document.
 *
 * The codes are the values exchanged with the native library.
 */
public enum TGVAppLoadedFlags implements TGVEnum {
  /** No attributes. */
  NONE(0),
  /** The document cannot be changed. */
  READ_ONLY(1);

  private final int code;

  private TGVAppLoadedFlags(int code) {
    this.code = code;
  }

  /**
   * @return The code of this value in the native library.
   */
  public int toInt() {
    return code;
  }
}
