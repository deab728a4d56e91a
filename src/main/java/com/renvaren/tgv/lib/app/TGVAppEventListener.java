package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVError;

import java.util.EventListener;

/**
 * Receives the events of the Renvaren application. Register it with
 * TGVApp.addAppEventListener; all methods are called on the main thread.
 */
public interface TGVAppEventListener extends EventListener {

  void onInitComplete(TGVAppInitCompleteEvent event);

  void onInitFailed(TGVAppInitFailedEvent event);

  void onRequestShutdown(TGVAppRequestShutdownEvent event);

  void onFileProgressResult(TGVAppFileProgressResultEvent event);

  void onDocumentLoaded(TGVAppDocumentLoadedEvent event);

  void onDocumentClosed();

  void onFileInfoResult(TGVAppFileInfoResultEvent event);

  void onSplashScreenDone();

  void onTitleInfo(String title);

  void onDocumentOnScreen(String url);

  void onDocumentLoadCancel(String url);

  void onInlineTextEntry(boolean show, boolean ready, boolean anchor);

  void onScreenPagesChanged(int currentPage, int numPages);

  void onError(TGVError error, boolean outOfMemory);

  void onFatal();

  void onSetFullScreen(boolean isFullscreen);

  void onSetClipboardText(String text);

  void onStartActivityWithIntent(String action, boolean enableHistory, String data);

  void onSetRequestedOrientation(int orientation);

  void onMenuItemSelected(int id);

  void onUe2FileviewerViewChanged(int view);

  void onUe2FileviewerTopbarStatusChanged(int show);

  void onUe2FileviewerDocEditStateChanged(int show);

  void onSaveToTempFileInfoEvent(TGVAppSaveToTempFileEvent event, String filename);
}
