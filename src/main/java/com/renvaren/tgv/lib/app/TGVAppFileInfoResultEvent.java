package com.renvaren.tgv.lib.app;

import java.util.EventObject;

/**
 * Sent with the title, author and subject of the working document, as requested by
 * TGVApp.getFileInfo.
 */
public class TGVAppFileInfoResultEvent extends EventObject {

  private static final long serialVersionUID = 1L;

  public TGVAppFileInfoResultEvent(Object source, String title, String author, String subject) {
    super(source);
  }
}
