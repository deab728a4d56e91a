/*
 * Subclasses name a service and call executeAsync, which hands the call and this plugin's launch
 * id to the GatewayClient singleton and returns a placeholder result at once.
 */
package dk.melvania.bridge.dme;

import dk.melvania.bridge.api.PluginResult;
import dk.melvania.dme.csl.GatewayClient;

import org.json.JSONArray;

/**
 * Base class for plugins that forward their calls asynchronously to the gateway client.
 */
public abstract class Plugin extends dk.melvania.bridge.api.Plugin {

  public PluginResult executeAsyncResult() {
    PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
    // NO_RESULT with the callback kept is returned because the real answer is not available when
    // executeAsync returns.
    result.setKeepCallback(true);
    return result;
  }

  public PluginResult executeAsync(String service, String action, JSONArray args,
      String callbackId) {
    GatewayClient.getInstance().executeAsync(getDmeLaunchId(), service, action, args, callbackId);
    return executeAsyncResult();
  }
}
