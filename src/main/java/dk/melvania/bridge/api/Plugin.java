package dk.melvania.bridge.api;

import org.json.JSONArray;

/**
 * Base class of the plugins that serve one service of the JavaScript bridge. The host creates
 * one plugin per service and web view and tells it the DME launch the web view belongs to.
 */
public abstract class Plugin {

  /** The DME launch id of the web view this plugin serves. */
  private String dmeLaunchId;

  /**
   * Runs one action.
   *
   * @param action the action name given by the page
   * @param args the arguments given by the page
   * @param callbackId the id of the JavaScript callback waiting for the answer
   * @return the answer for the page
   */
  public abstract PluginResult execute(String action, JSONArray args, String callbackId);

  public void setDmeLaunchId(String dmeLaunchId) {
    this.dmeLaunchId = dmeLaunchId;
  }

  public String getDmeLaunchId() {
    return dmeLaunchId;
  }
}
