package com.renvaren.tgv.lib.request;

import java.util.EventObject;

/**
 * Common part of the requests of the native library: the request to answer and the result of
 * the answer, sent back with the matching TGVRequest.notify... method.
 */
public abstract class TGVRequestEvent extends EventObject
{
  private static final long serialVersionUID = 1L;

  private final TGVUserRequest userRequest;

  /**
   * The result starts as ACCEPTED; a handler that refuses or fails sets it before notifying.
   */
  private TGVRequestResultType result = TGVRequestResultType.ACCEPTED;

  protected TGVRequestEvent(Object source, TGVUserRequest userRequest)
  {
    super(source);
    this.userRequest = userRequest;
  }

  /**
   * @return the request this event asks to answer.
   */
  public TGVUserRequest getUserRequest()
  {
    return userRequest;
  }

  /**
   * @return the result of the answer.
   */
  public TGVRequestResultType getResult()
  {
    return result;
  }

  /**
   * @param result the result of the answer.
   */
  public void setResult(TGVRequestResultType result)
  {
    this.result = result;
  }
}
