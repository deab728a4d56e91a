package com.renvaren.tgv.lib.app;

import java.util.EventObject;

/**
 * Carries the title, author and subject of the working document, as requested by
 * TGVApp.getFileInfo. None of them is null.
 */
public class TGVAppFileInfoResultEvent extends EventObject {

  private static final long serialVersionUID = 1L;

  private final String title;
  private final String author;
  private final String subject;

  public TGVAppFileInfoResultEvent(Object source, String title, String author, String subject) {
    super(source);
    this.title = title;
    this.author = author;
    this.subject = subject;
  }

  public String getTitle() {
    return title;
  }

  public String getAuthor() {
    return author;
  }

  public String getSubject() {
    return subject;
  }
}
