package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * Ways of fitting the working document to the screen.
 *
 * The codes are the values exchanged with the native library.
 */
public enum TGVAppFit implements TGVEnum {
  /** Fit the whole page. */
  PAGE(0),
  /** Fit the page width. */
  WIDTH(1);

  private final int code;

  private TGVAppFit(int code) {
    this.code = code;
  }

  /**
   * @return The code of this value in the native library.
   */
  public int toInt() {
    return code;
  }
}
