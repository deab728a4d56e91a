package com.renvaren.tgv.lib.app;

import java.util.EventObject;

/**
 * Sent when the application could not be initialised.
 */
public class TGVAppInitFailedEvent extends EventObject {

  private static final long serialVersionUID = 1L;

  private final TGVAppInitFailedCode failedCode;

  public TGVAppInitFailedEvent(Object source, TGVAppInitFailedCode failedCode) {
    super(source);
    this.failedCode = failedCode;
  }

  /**
   * @return Why the initialisation failed, or null for a code this library does not know.
   */
  public TGVAppInitFailedCode getFailedCode() {
    return failedCode;
  }
}
