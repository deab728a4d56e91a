/*
 * Routes every action of the "filetransfer" service unchanged to the base class, which forwards it
 * through the gateway client.
 */
package dk.melvania.bridge.dme;

import dk.melvania.bridge.api.PluginResult;

import org.json.JSONArray;

/**
 * Plugin for the "filetransfer" service.
 */
public class PluginFileTransfer extends Plugin {
  
  @Override
  public PluginResult execute(String action, JSONArray args, String callbackId) {
    return executeAsync("filetransfer", action, args, callbackId);
  }
}
