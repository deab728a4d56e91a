package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * Character set of a loaded document.
 *
 * The codes are the values exchanged with the native library.
 */
public enum TGVAppCharSet implements TGVEnum {
  /** The character set is not known. */
  UNKNOWN(0),
  /** The document is UTF-8 encoded. */
  UTF_8(1);

  private final int code;

  private TGVAppCharSet(int code) {
    this.code = code;
  }

  /**
   * @return The code of this value in the native library.
   */
  public int toInt() {
    return code;
  }
}
