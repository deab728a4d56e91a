package com.renvaren.tgv.lib.request;

/**
 * Asks the user for a line of text.
 */
public class TGVRequestString extends TGVRequestEvent
{
  private static final long serialVersionUID = 1L;

  private final String initialValue;
  private final String title;
  private String response;

  public TGVRequestString(Object source, TGVUserRequest userRequest, String initialValue,
      String title, int messageCode, boolean postClipboardAvailable,
      boolean preClipboardAvailable)
  {
    super(source, userRequest);
    this.initialValue = initialValue;
    this.title = title;
  }

  public String getInitialValue()
  {
    return initialValue;
  }

  public String getTitle()
  {
    return title;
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
