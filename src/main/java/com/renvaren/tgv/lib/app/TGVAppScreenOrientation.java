package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * Screen orientations requested by the native library.
 *
 * The codes are the values exchanged with the native library.
 */
public enum TGVAppScreenOrientation implements TGVEnum {
  /** Landscape. */
  LANDSCAPE(0),
  /** Portrait. */
  PORTRAIT(1),
  /** Keep the current orientation. */
  LOCKED(2);

  private final int code;

  private TGVAppScreenOrientation(int code) {
    this.code = code;
  }

  /**
   * @return The code of this value in the native library.
   */
  public int toInt() {
    return code;
  }
}
