package com.renvaren.tgv.lib.request;

/**
 * Asks the user for a line of text.
 */
public class TGVRequestString extends TGVRequestEvent
{
  private static final long serialVersionUID = 1L;

  private final String initialValue;
  private final String title;
  private final int messageCode;
  private final boolean postClipboardAvailable;
  private final boolean preClipboardAvailable;
  private String response;

  public TGVRequestString(Object source, TGVUserRequest userRequest, String initialValue,
      String title, int messageCode, boolean postClipboardAvailable,
      boolean preClipboardAvailable)
  {
    super(source, userRequest);
    this.initialValue = initialValue;
    this.title = title;
    this.messageCode = messageCode;
    this.postClipboardAvailable = postClipboardAvailable;
    this.preClipboardAvailable = preClipboardAvailable;
  }

  public String getInitialValue()
  {
    return initialValue;
  }

  public String getTitle()
  {
    return title;
  }

  public int getMessageCode()
  {
    return messageCode;
  }

  public boolean isPostClipboardAvailable()
  {
    return postClipboardAvailable;
  }

  public boolean isPreClipboardAvailable()
  {
    return preClipboardAvailable;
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
