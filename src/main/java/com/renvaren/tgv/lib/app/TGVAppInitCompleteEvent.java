package com.renvaren.tgv.lib.app;

import java.util.EventObject;

/**
 * Sent when the application has been initialised. Its handles identify the application, for
 * example to TGVApp.removeEmbedded and bringEmbeddedToFront.
 */
public class TGVAppInitCompleteEvent extends EventObject {

  private static final long serialVersionUID = 1L;

  private final int appHandlePtr;
  private final int splashScreenFnHandlePtr;

  public TGVAppInitCompleteEvent(Object source, int appHandlePtr, int splashScreenFnHandlePtr) {
    super(source);
    this.appHandlePtr = appHandlePtr;
    this.splashScreenFnHandlePtr = splashScreenFnHandlePtr;
  }

  /**
   * @return The handle of the application.
   */
  public int getAppHandlePtr() {
    return appHandlePtr;
  }

  /**
   * @return The handle of the application's init (splash screen) function.
   */
  public int getInitFnPtr() {
    return splashScreenFnHandlePtr;
  }
}
