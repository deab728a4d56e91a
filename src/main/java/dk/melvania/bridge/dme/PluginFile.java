/*
 * Routes every action of the "file" service unchanged to the base class, which forwards it through
 * the gateway client.
 */
package dk.melvania.bridge.dme;

import dk.melvania.bridge.api.PluginResult;

import org.json.JSONArray;

/**
 * Plugin for the "file" service.
 */
public class PluginFile extends Plugin {
  @Override
  public PluginResult execute(String action, JSONArray args, String callbackId) {
    return executeAsync("file", action, args, callbackId);
  }
}
