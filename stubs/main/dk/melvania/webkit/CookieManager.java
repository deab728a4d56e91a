/*
 * Stand-in for the cookie manager of the browser engine that the AppBox bundles under
 * dk.melvania.webkit (a repackaged Chromium web view). The engine is not available here, so this
 * keeps the cookies in the platform's android.webkit cookie store, which the AppBox web views
 * (android.webkit.WebView) use.
 */
package dk.melvania.webkit;

public final class CookieManager {

  private static CookieManager instance;

  private CookieManager() {
  }

  public static synchronized CookieManager getInstance() {
    if (instance == null) {
      instance = new CookieManager();
    }
    return instance;
  }

  /**
   * Removes every cookie, session and persistent, and writes the empty store to disk.
   */
  public void removeAllCookies() {
    android.webkit.CookieManager platform = android.webkit.CookieManager.getInstance();
    platform.removeAllCookies(null);
    platform.flush();
  }
}
