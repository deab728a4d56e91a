package com.renvaren.tgv.lib.request;

/**
 * Asks whether the library may move from the current document to another one.
 */
public class TGVRequestTransitionEvent extends TGVRequestEvent
{
  private static final long serialVersionUID = 1L;

  public TGVRequestTransitionEvent(Object source, TGVUserRequest userRequest,
      String initialFilePath, String requestedFilePath, boolean fullScreen,
      TGVRequestTransitionType transitionType)
  {
    super(source, userRequest);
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
