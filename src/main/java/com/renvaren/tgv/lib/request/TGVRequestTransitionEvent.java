package com.renvaren.tgv.lib.request;

/**
 * Asks whether the library may move from the current document to another one.
 */
public class TGVRequestTransitionEvent extends TGVRequestEvent
{
  private static final long serialVersionUID = 1L;

  private final String initialFilePath;
  private final String requestedFilePath;
  private final boolean fullScreen;
  private final TGVRequestTransitionType transitionType;

  public TGVRequestTransitionEvent(Object source, TGVUserRequest userRequest,
      String initialFilePath, String requestedFilePath, boolean fullScreen,
      TGVRequestTransitionType transitionType)
  {
    super(source, userRequest);
    this.initialFilePath = initialFilePath;
    this.requestedFilePath = requestedFilePath;
    this.fullScreen = fullScreen;
    this.transitionType = transitionType;
  }

  public String getInitialFilePath()
  {
    return initialFilePath;
  }

  public String getRequestedFilePath()
  {
    return requestedFilePath;
  }

  public boolean isFullScreen()
  {
    return fullScreen;
  }

  public TGVRequestTransitionType getTransitionType()
  {
    return transitionType;
  }

  /**
   * The response to a transition is whether it was accepted, as set with setResult.
   *
   * @return the result of the answer.
   */
  public TGVRequestResultType getResponse()
  {
    return getResult();
  }
}
