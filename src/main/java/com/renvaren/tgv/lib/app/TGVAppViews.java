package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * Views the application can show when it starts or loads a document.
 *
 * The codes are the values exchanged with the native library.
 */
public enum TGVAppViews implements TGVEnum {
  /** The document itself. */
  DEFAULT_VIEW(0),
  /** Information about the document. */
  DOCUMENT_INFO_VIEW(1),
  /** The print view. */
  PRINT_VIEW(2),
  /** The slide show. */
  SLIDESHOW_VIEW(3),
  /** The file explorer, with no document. */
  VISUAL_EXPLORER_VIEW(4);

  private final int code;

  private TGVAppViews(int code) {
    this.code = code;
  }

  /**
   * @return The code of this value in the native library.
   */
  public int toInt() {
    return code;
  }
}
