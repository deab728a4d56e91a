package com.renvaren.tgv.lib.app;

import java.util.EventObject;

/**
 * Sent when a document has been loaded.
 */
public class TGVAppDocumentLoadedEvent extends EventObject {

  private static final long serialVersionUID = 1L;

  private final TGVAppLoadedStatus loadedStatus;
  private final int numPages;
  private final boolean hasOutline;
  private final boolean hasLinks;
  private final boolean hasComments;
  private final int revision;
  private final TGVAppCharSet charSet;
  private final TGVAppLoadedFlags loadedFlags;

  public TGVAppDocumentLoadedEvent(Object source, TGVAppLoadedStatus loadedStatus, int numPages,
      boolean hasOutline, boolean hasLinks, boolean hasComments, int revision,
      TGVAppCharSet charSet, TGVAppLoadedFlags loadedFlags) {
    super(source);
    this.loadedStatus = loadedStatus;
    this.numPages = numPages;
    this.hasOutline = hasOutline;
    this.hasLinks = hasLinks;
    this.hasComments = hasComments;
    this.revision = revision;
    this.charSet = charSet;
    this.loadedFlags = loadedFlags;
  }

  /** @return How completely the document was loaded. */
  public TGVAppLoadedStatus getLoadedStatus() {
    return loadedStatus;
  }

  /** @return The number of pages; pages are numbered from 1. */
  public int getNumPages() {
    return numPages;
  }

  public boolean hasOutline() {
    return hasOutline;
  }

  public boolean hasLinks() {
    return hasLinks;
  }

  public boolean hasComments() {
    return hasComments;
  }

  public int getRevision() {
    return revision;
  }

  public TGVAppCharSet getCharSet() {
    return charSet;
  }

  public TGVAppLoadedFlags getLoadedFlags() {
    return loadedFlags;
  }
}
