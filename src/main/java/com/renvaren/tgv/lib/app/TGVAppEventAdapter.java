package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVError;

/**
 * A {@link TGVAppEventListener} that ignores every event; extend it and override the events of
 * interest.
 */
public class TGVAppEventAdapter implements TGVAppEventListener {

  @Override
  public void onInitComplete(TGVAppInitCompleteEvent event) {
  }

  @Override
  public void onInitFailed(TGVAppInitFailedEvent event) {
  }

  @Override
  public void onRequestShutdown(TGVAppRequestShutdownEvent event) {
  }

  @Override
  public void onFileProgressResult(TGVAppFileProgressResultEvent event) {
  }

  @Override
  public void onDocumentLoaded(TGVAppDocumentLoadedEvent event) {
  }

  @Override
  public void onDocumentClosed() {
  }

  @Override
  public void onFileInfoResult(TGVAppFileInfoResultEvent event) {
  }

  @Override
  public void onSplashScreenDone() {
  }

  @Override
  public void onTitleInfo(String title) {
  }

  @Override
  public void onDocumentOnScreen(String url) {
  }

  @Override
  public void onDocumentLoadCancel(String url) {
  }

  @Override
  public void onInlineTextEntry(boolean show, boolean ready, boolean anchor) {
  }

  @Override
  public void onScreenPagesChanged(int currentPage, int numPages) {
  }

  @Override
  public void onError(TGVError error, boolean outOfMemory) {
  }

  @Override
  public void onFatal() {
  }

  @Override
  public void onSetFullScreen(boolean isFullscreen) {
  }

  @Override
  public void onSetClipboardText(String text) {
  }

  @Override
  public void onStartActivityWithIntent(String action, boolean enableHistory, String data) {
  }

  @Override
  public void onSetRequestedOrientation(int orientation) {
  }

  @Override
  public void onMenuItemSelected(int id) {
  }

  @Override
  public void onUe2FileviewerViewChanged(int view) {
  }

  @Override
  public void onUe2FileviewerTopbarStatusChanged(int show) {
  }

  @Override
  public void onUe2FileviewerDocEditStateChanged(int show) {
  }

  @Override
  public void onSaveToTempFileInfoEvent(TGVAppSaveToTempFileEvent event, String filename) {
  }
}
