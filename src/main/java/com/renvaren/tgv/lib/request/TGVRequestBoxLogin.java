package com.renvaren.tgv.lib.request;

/**
 * Asks for a login to the Box cloud store; the answer carries its access and refresh tokens.
 */
public class TGVRequestBoxLogin extends TGVRequestEvent
{
  private static final long serialVersionUID = 1L;

  private String accessToken;
  private String refreshToken;

  public TGVRequestBoxLogin(Object source, TGVUserRequest userRequest)
  {
    super(source, userRequest);
  }

  public String getAccessToken()
  {
    return accessToken;
  }

  public String getRefreshToken()
  {
    return refreshToken;
  }
}
