package dk.melvania.bridge.api;

import android.content.Intent;

/**
 * A plugin that started an activity through
 * {@link CordovaInterface#startActivityForResult(IPlugin, Intent, int)} and receives its result.
 */
public interface IPlugin {

  void onActivityResult(int requestCode, int resultCode, Intent intent);
}
