package com.renvaren.tgv.lib.request;

/**
 * Asks for the text on the clipboard. A null response means there is nothing to paste.
 */
public class TGVRequestGetClipboard extends TGVRequestEvent
{
  private static final long serialVersionUID = 1L;

  private String response;

  public TGVRequestGetClipboard(Object source, TGVUserRequest userRequest)
  {
    super(source, userRequest);
  }

  public String getResponse()
  {
    return response;
  }

  public void setResponse(String response)
  {
    this.response = response;
  }
}
