package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * The kind of shutdown requested by the native library.
 *
 * The codes are the values exchanged with the native library.
 */
public enum TGVAppShutdownType implements TGVEnum {
  /** Shut down without further action. */
  NONE(0),
  /** The host application is to shut down as well. */
  SHUTDOWN_HOST_APPLICATION(1);

  private final int code;

  private TGVAppShutdownType(int code) {
    this.code = code;
  }

  /**
   * @return The code of this value in the native library.
   */
  public int toInt() {
    return code;
  }
}
