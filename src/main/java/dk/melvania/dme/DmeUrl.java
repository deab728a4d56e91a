package dk.melvania.dme;

/**
 * Contains server address and if ssl should be used or not.
 */
public class DmeUrl {
  public final boolean secureProtocol;
  public final String host;
  public final int port;

  /**
   * All fields are final, so another address needs a new instance.
   */
  public DmeUrl(boolean secureProtocol, String host, int port) {
    this.secureProtocol = secureProtocol;
    this.host = host;
    this.port = port;
  }
}
