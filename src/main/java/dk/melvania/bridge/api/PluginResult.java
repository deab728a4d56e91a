package dk.melvania.bridge.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer of a plugin to one call from JavaScript: a status, an optional message, and whether
 * the JavaScript callback stays open for later answers.
 */
public class PluginResult {

  public enum Status {
    NO_RESULT,
    OK,
    CLASS_NOT_FOUND_EXCEPTION,
    INVALID_ACTION,
    ERROR
  }

  private final Status status;
  private final String message;
  private boolean keepCallback = false;

  public PluginResult(Status status) {
    this(status, null);
  }

  public PluginResult(Status status, String message) {
    this.status = status;
    this.message = message;
  }

  public void setKeepCallback(boolean keepCallback) {
    this.keepCallback = keepCallback;
  }

  /**
   * The form handed back to the page: {"status":ordinal,"message":...,"keepCallback":...}.
   */
  public String toJSONString() {
    JSONObject json = new JSONObject();
    try {
      json.put("status", status.ordinal());
      json.put("message", message == null ? JSONObject.NULL : message);
      json.put("keepCallback", keepCallback);
    } catch (JSONException e) {
      LOG.e("PluginResult", "toJSONString: " + e);
    }
    return json.toString();
  }
}
