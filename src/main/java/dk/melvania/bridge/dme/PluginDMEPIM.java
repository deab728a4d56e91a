/*
 * Handles "composeMail" and "sendMail" synchronously by passing the JSON arguments to the
 * GatewayClient singleton and answering OK once that call returns; any other action yields
 * INVALID_ACTION.
 */
package dk.melvania.bridge.dme;

import dk.melvania.bridge.api.PluginResult;
import dk.melvania.bridge.api.PluginResult.Status;
import dk.melvania.dme.csl.GatewayClient;

import org.json.JSONArray;

/**
 * Plugin for the "DME.PIM" service.
 */
public class PluginDMEPIM extends Plugin {

  static final int IMPORTANCE_HIGH = 1;
  static final int IMPORTANCE_NORMAL = 0;
  static final int IMPORTANCE_LOW = -1;

  @Override
  public PluginResult execute(String action, JSONArray args, String callbackId) {
    try {
      if (action.equals("composeMail")) {
        GatewayClient.getInstance().composeEmail(args);
        return new PluginResult(Status.OK);
      } else if (action.equals("sendMail")) {
        GatewayClient.getInstance().sendEmail(args);
        return new PluginResult(Status.OK);
      } else {
        return new PluginResult(Status.INVALID_ACTION);
      }
    } catch (Throwable e) {
      // Catching Throwable turns any failure into an ERROR result carrying its message, including
      // a null action, which throws at action.equals.
      return new PluginResult(Status.ERROR, e.getMessage());
    }
  }
}
