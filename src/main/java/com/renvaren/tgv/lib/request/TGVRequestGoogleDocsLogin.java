package com.renvaren.tgv.lib.request;

/**
 * Asks for a login to Google Docs; the answer carries the authorisation code.
 */
public class TGVRequestGoogleDocsLogin extends TGVRequestEvent
{
  private static final long serialVersionUID = 1L;

  private String authCode;

  public TGVRequestGoogleDocsLogin(Object source, TGVUserRequest userRequest)
  {
    super(source, userRequest);
  }

  public String getAuthCode()
  {
    return authCode;
  }

  public void setAuthCode(String authCode)
  {
    this.authCode = authCode;
  }
}
