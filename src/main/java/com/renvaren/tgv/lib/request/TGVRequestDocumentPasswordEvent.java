package com.renvaren.tgv.lib.request;

/**
 * Asks for the password of a protected document.
 */
public class TGVRequestDocumentPasswordEvent extends TGVRequestEvent
{
  private static final long serialVersionUID = 1L;

  private final String password;

  /**
   * @param password the password tried so far, or null.
   */
  public TGVRequestDocumentPasswordEvent(Object source, TGVUserRequest userRequest, String password)
  {
    super(source, userRequest);
    this.password = password;
  }

  /**
   * @return the password to answer with.
   */
  public String getPassword()
  {
    return password;
  }
}
