package com.renvaren.tgv.lib.app;

import java.util.EventObject;

/**
 * Sent when a document has been loaded.
 */
public class TGVAppDocumentLoadedEvent extends EventObject {

  private static final long serialVersionUID = 1L;

  public TGVAppDocumentLoadedEvent(Object source, TGVAppLoadedStatus loadedStatus, int numPages,
      boolean hasOutline, boolean hasLinks, boolean hasComments, int revision,
      TGVAppCharSet charSet, TGVAppLoadedFlags loadedFlags) {
    super(source);
  }
}
