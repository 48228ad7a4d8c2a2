/*
 * Static wrappers that forward to Android Log levels, with severe going to Log.wtf. The public
 * static active flag is shared by all callers.
 */
package com.apptimize;

import android.util.Log;

public class SdkLog {

  public static boolean active = false;

  public static void debug(String tag, String message) {
    Log.d(tag, message);
  }

  public static void info(String tag, String message) {
    Log.i(tag, message);
  }

  public static void warn(String tag, String message) {
    Log.w(tag, message);
  }

  public static void error(String tag, String message, Throwable t) {
    Log.e(tag, message, t);
  }

  public static void severe(String tag, String message, Throwable t) {
    Log.wtf(tag, message, t);
  }
}
