/*
 * Static logging calls with Android-style tag and message signatures; backtrace passes a stack
 * trace string to d, using the message as the tag.
 */
package com.renvaren.tgv.lib;

import android.util.Log;

// Logging is disabled: the message methods below do nothing.
public final class TGVLog {
	
	private static String getThreadPrefix(){
		return "Thread=" + Thread.currentThread().getName() + " ";
	}
	
    public static void backtrace(String message) {
        try {
            // Throwing and catching here only captures the current stack, which
            // Log.getStackTraceString turns into text.
            throw new Exception();
        }
        catch(Exception ex) {
            d(message, Log.getStackTraceString(ex));
        }
    }

  public static void e(String tag, String msg) {
  }

  public static void d(String tag, String msg) {
  }

  public static void w(String tag, Throwable e) {
  }

  public static void w(String tag, String msg, Throwable tr) {
  }

  public static void w(String tag, String msg) {
  }

  public static void i(String tag, String msg) {
  }

  public static void v(String tag, String msg) {
  }
}
