package dk.melvania.bridge.api;

import android.util.Log;

/**
 * Log wrapper of the bridge with its own threshold, using the android.util.Log levels
 * (2 = VERBOSE ... 6 = ERROR).
 */
public class LOG {

  public static final int DEBUG = Log.DEBUG;
  public static final int ERROR = Log.ERROR;

  private static int logLevel = ERROR;

  public static void setLogLevel(int level) {
    logLevel = level;
    Log.i("LOG", "Changing log level to " + level);
  }

  public static boolean isLoggable(int level) {
    return level >= logLevel;
  }

  public static void d(String tag, String message) {
    if (isLoggable(DEBUG)) {
      Log.d(tag, message);
    }
  }

  public static void e(String tag, String message) {
    if (isLoggable(ERROR)) {
      Log.e(tag, message);
    }
  }
}
