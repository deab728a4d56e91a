package com.renvaren.tgv.lib.request;

/**
 * A {@link TGVRequestEventListener} that ignores every request; extend it and override the
 * requests to answer.
 */
public class TGVRequestEventAdapter implements TGVRequestEventListener
{
  @Override
  public void onSearchNextPage(TGVRequestSearchNextPageEvent event)
  {
  }

  @Override
  public void onDocumentPassword(TGVRequestDocumentPasswordEvent event)
  {
  }

  @Override
  public void onTransition(TGVRequestTransitionEvent event)
  {
  }

  @Override
  public void onString(TGVRequestString event)
  {
  }

  @Override
  public void onGetClipboard(TGVRequestGetClipboard event)
  {
  }

  @Override
  public void onGetSavePath(TGVRequestGetSavePath event)
  {
  }

  @Override
  public void onGetImage(TGVRequestGetImage event)
  {
  }

  @Override
  public void onBoxLogin(TGVRequestBoxLogin event)
  {
  }

  @Override
  public void onGoogleDocsLogin(TGVRequestGoogleDocsLogin event)
  {
  }

  @Override
  public void onExcelCellEdit(TGVRequestExcelCellEdit event)
  {
  }

  @Override
  public void onMessageEdit(TGVRequestMessageEdit event)
  {
  }

  @Override
  public void onPrintDocument(TGVRequestPrintDocument event)
  {
  }

  @Override
  public void onSearchForPrinters(TGVRequestSearchForPrinters event)
  {
  }

  @Override
  public void onUploadDocument(TGVRequestUploadDocument event)
  {
  }
}
