package com.renvaren.tgv.lib.request;

import java.util.EventListener;

/**
 * Receives the requests of the native library, on the main thread. Each request is answered with
 * the matching TGVRequest.notify... method.
 */
public interface TGVRequestEventListener extends EventListener
{
  void onSearchNextPage(TGVRequestSearchNextPageEvent event);

  void onDocumentPassword(TGVRequestDocumentPasswordEvent event);

  void onTransition(TGVRequestTransitionEvent event);

  void onString(TGVRequestString event);

  void onGetClipboard(TGVRequestGetClipboard event);

  void onGetSavePath(TGVRequestGetSavePath event);

  void onGetImage(TGVRequestGetImage event);

  void onBoxLogin(TGVRequestBoxLogin event);

  void onGoogleDocsLogin(TGVRequestGoogleDocsLogin event);

  void onExcelCellEdit(TGVRequestExcelCellEdit event);

  void onMessageEdit(TGVRequestMessageEdit event);

  void onPrintDocument(TGVRequestPrintDocument event);

  void onSearchForPrinters(TGVRequestSearchForPrinters event);

  void onUploadDocument(TGVRequestUploadDocument event);
}
