package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * Reasons reported by the native library for a failed initialisation.
 *
 * The codes are the values exchanged with the native library.
 */
public enum TGVAppInitFailedCode implements TGVEnum {
  /** The internal licence check failed. */
  LICENSE(0),
  /** The library context could not be created (not enough memory). */
  RENVAREN_CONTEXT(1),
  /** The thread model could not be set up. */
  THREAD_MODEL(2),
  /** The application could not be started. */
  APP(3);

  private final int code;

  private TGVAppInitFailedCode(int code) {
    this.code = code;
  }

  /**
   * @return The code of this value in the native library.
   */
  public int toInt() {
    return code;
  }
}
