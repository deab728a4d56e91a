package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * How completely a document was loaded.
 *
 * The codes are the values exchanged with the native library.
 */
public enum TGVAppLoadedStatus implements TGVEnum {
  /** All content of the document could be displayed. */
  FULLY_LOADED(0),
  /** Some content of the document could not be displayed. */
  PARTIALLY_LOADED(1);

  private final int code;

  private TGVAppLoadedStatus(int code) {
    this.code = code;
  }

  /**
   * @return The code of this value in the native library.
   */
  public int toInt() {
    return code;
  }
}
