package com.renvaren.tgv.lib.app;

import java.util.EventObject;

/**
 * Reports the progress of a file download or upload.
 */
public class TGVAppFileProgressResultEvent extends EventObject {

  private static final long serialVersionUID = 1L;

  public TGVAppFileProgressResultEvent(Object source, int progressCode, int progressIndex,
      int progressPercent) {
    super(source);
  }
}
