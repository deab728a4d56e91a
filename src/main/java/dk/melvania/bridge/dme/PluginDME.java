/*
 * Routes every action of the "dme" service, with its arguments and callback id, unchanged to the
 * base class's gateway forwarding.
 */
package dk.melvania.bridge.dme;

import dk.melvania.bridge.api.PluginResult;

import org.json.JSONArray;

/**
 * Plugin for the "dme" service.
 */
public class PluginDME extends Plugin {
  @Override
  public PluginResult execute(String action, JSONArray args, String callbackId) {
    return executeAsync("dme", action, args, callbackId);
  }
}
