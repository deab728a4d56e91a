package com.renvaren.tgv.lib.app;

import java.util.EventObject;

/**
 * Sent when the application asks its host to shut it down.
 */
public class TGVAppRequestShutdownEvent extends EventObject {

  private static final long serialVersionUID = 1L;

  private final TGVAppShutdownType shutdownType;

  public TGVAppRequestShutdownEvent(Object source, TGVAppShutdownType shutdownType) {
    super(source);
    this.shutdownType = shutdownType;
  }

  /**
   * @return The kind of shutdown requested, or null for a code this library does not know.
   */
  public TGVAppShutdownType getShutdownType() {
    return shutdownType;
  }
}
