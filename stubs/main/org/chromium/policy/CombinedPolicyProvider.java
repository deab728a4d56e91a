/*
 * Stand-in for Chromium's org.chromium.policy.CombinedPolicyProvider, the singleton that gathers
 * the enterprise policies of the bundled browser engine. The engine is not available here and no
 * policy source is registered, so the provider only keeps its singleton life cycle: destroy()
 * releases it and the next get() creates a fresh one.
 */
package org.chromium.policy;

public class CombinedPolicyProvider {

  private static CombinedPolicyProvider instance;

  public static synchronized CombinedPolicyProvider get() {
    if (instance == null) {
      instance = new CombinedPolicyProvider();
    }
    return instance;
  }

  public void destroy() {
    synchronized (CombinedPolicyProvider.class) {
      if (instance == this) {
        instance = null;
      }
    }
  }
}
