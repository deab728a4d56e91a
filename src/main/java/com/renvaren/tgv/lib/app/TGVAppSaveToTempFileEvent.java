package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * Progress of a save to a temporary file, reported with the name of the output file.
 *
 * The codes are the values exchanged with the native library.
 */
public enum TGVAppSaveToTempFileEvent implements TGVEnum {
  /** The save has started. */
  STARTED(0),
  /** The save ended successfully. */
  ENDED_SUCCESS(1),
  /** The save ended with an error. */
  ENDED_ERROR(2),
  /** The save could not be started. */
  UNABLE_TO_START(3);

  private final int code;

  private TGVAppSaveToTempFileEvent(int code) {
    this.code = code;
  }

  /**
   * @return The code of this value in the native library.
   */
  public int toInt() {
    return code;
  }
}
