package com.renvaren.tgv.lib.app;

import java.util.EventObject;

/**
 * Reports the progress of a file download or upload.
 */
public class TGVAppFileProgressResultEvent extends EventObject {

  private static final long serialVersionUID = 1L;

  private final int progressCode;
  private final int progressIndex;
  private final int progressPercent;

  public TGVAppFileProgressResultEvent(Object source, int progressCode, int progressIndex,
      int progressPercent) {
    super(source);
    this.progressCode = progressCode;
    this.progressIndex = progressIndex;
    this.progressPercent = progressPercent;
  }

  /** @return The progress code. */
  public int getProgressCode() {
    return progressCode;
  }

  /** @return The progress index, for internal use. */
  public int getProgressIndex() {
    return progressIndex;
  }

  /** @return The progress of the task, from 0 to 100. */
  public int getProgressPercent() {
    return progressPercent;
  }
}
