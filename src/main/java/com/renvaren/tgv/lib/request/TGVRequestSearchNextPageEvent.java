package com.renvaren.tgv.lib.request;

/**
 * Asks whether a search that reached the end of the loaded pages is to go on with the next page.
 */
public class TGVRequestSearchNextPageEvent extends TGVRequestEvent
{
  private static final long serialVersionUID = 1L;

  public TGVRequestSearchNextPageEvent(Object source, TGVUserRequest userRequest, int searchResult)
  {
    super(source, userRequest);
  }
}
