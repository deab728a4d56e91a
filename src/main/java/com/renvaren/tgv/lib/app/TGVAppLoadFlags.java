package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * Flags for loading a document. A flags value of 0 means no flags.
 */
public enum TGVAppLoadFlags implements TGVEnum {
  /** The document is the one the application was started for. */
  STARTUP_FILE(1);

  private final int code;

  private TGVAppLoadFlags(int code) {
    this.code = code;
  }

  /**
   * @return The flag bits passed to the native library.
   */
  public int toInt() {
    return code;
  }
}
