/*
 * Stand-in for the cookie sync manager of the browser engine that the AppBox bundles under
 * dk.melvania.webkit (a repackaged Chromium web view). It writes the cookies of the platform's
 * android.webkit cookie store, which the AppBox web views use, to persistent storage.
 */
package dk.melvania.webkit;

import android.content.Context;

public final class CookieSyncManager {

  private static CookieSyncManager instance;

  private CookieSyncManager() {
  }

  /**
   * Creates the manager once; later calls return the first one.
   */
  public static synchronized CookieSyncManager createInstance(Context context) {
    if (context == null) {
      throw new IllegalArgumentException("Invalid context argument");
    }
    if (instance == null) {
      instance = new CookieSyncManager();
    }
    return instance;
  }

  public static synchronized CookieSyncManager getInstance() {
    if (instance == null) {
      throw new IllegalStateException("CookieSyncManager::createInstance() needs to be called before CookieSyncManager::getInstance()");
    }
    return instance;
  }

  /**
   * Brings the persistent cookie store up to date with the cookies held in memory.
   */
  public void startSync() {
    android.webkit.CookieManager.getInstance().flush();
  }
}
