package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * Views of the file viewer reported through onUe2FileviewerViewChanged.
 *
 * The codes are the values exchanged with the native library.
 */
public enum TGVAppUe2FileviewerView implements TGVEnum {
  /** The home (explorer) view. */
  HOME(0),
  /** The document view. */
  DOCUMENT(1);

  private final int code;

  private TGVAppUe2FileviewerView(int code) {
    this.code = code;
  }

  /**
   * @return The code of this value in the native library.
   */
  public int toInt() {
    return code;
  }
}
