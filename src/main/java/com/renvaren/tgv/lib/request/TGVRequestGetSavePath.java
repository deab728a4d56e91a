package com.renvaren.tgv.lib.request;

/**
 * Asks where a document is to be saved.
 */
public class TGVRequestGetSavePath extends TGVRequestEvent
{
  private static final long serialVersionUID = 1L;

  private final String initialValue;
  private String response;

  /**
   * @param initialValue the path the library proposes.
   */
  public TGVRequestGetSavePath(Object source, TGVUserRequest userRequest, String initialValue)
  {
    super(source, userRequest);
    this.initialValue = initialValue;
  }

  /**
   * @return the file name part of the proposed path, or null if none was proposed.
   */
  public String getSuggestedFileName()
  {
    if (initialValue == null)
    {
      return null;
    }
    return initialValue.substring(initialValue.lastIndexOf('/') + 1);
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
