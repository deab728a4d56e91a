package com.renvaren.tgv.lib.request;

/**
 * Asks for an image to insert into the document. The response is the path of the image.
 */
public class TGVRequestGetImage extends TGVRequestEvent
{
  private static final long serialVersionUID = 1L;

  private final TGVRequestImageType imageType;
  private String response;

  public TGVRequestGetImage(Object source, TGVUserRequest userRequest, TGVRequestImageType imageType)
  {
    super(source, userRequest);
    this.imageType = imageType;
  }

  /**
   * @return where the image is to come from.
   */
  public TGVRequestImageType getImageType()
  {
    return imageType;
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
