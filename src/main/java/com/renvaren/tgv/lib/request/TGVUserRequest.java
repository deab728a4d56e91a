package com.renvaren.tgv.lib.request;

/**
 * Identifies a pending request of the native library. Its handle goes back with the answer.
 */
public class TGVUserRequest
{
  private final int handle;

  public TGVUserRequest(int handle)
  {
    this.handle = handle;
  }

  /**
   * @return the native handle of the request.
   */
  public int getHandle()
  {
    return handle;
  }
}
