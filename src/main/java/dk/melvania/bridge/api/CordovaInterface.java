package dk.melvania.bridge.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * What the activity hosting the JavaScript bridge offers to its plugins and web views.
 */
public interface CordovaInterface {

  /**
   * Starts an activity whose result goes to the given plugin.
   */
  void startActivityForResult(IPlugin command, Intent intent, int requestCode);

  /**
   * Makes the given plugin the receiver of the next activity result.
   */
  void setActivityResultCallback(IPlugin plugin);

  /**
   * Cancels the current page load.
   */
  void cancelLoadUrl();

  Activity getActivity();

  Context getContext();

  /**
   * A message from a plugin or web view to the host.
   *
   * @return the host's answer, or null
   */
  Object onMessage(String id, Object data);

  /**
   * Lets the host open a URL itself (e.g. dmefile:// links in the document viewer).
   *
   * @return true when the host handled the URL and the web view must not load it
   */
  boolean dmeHandleUrl(String url);
}
