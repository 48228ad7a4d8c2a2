/*
 * Logs each warning's enum name as an Android warning under the tag Reporter.
 */
package com.apptimize;

public class Reporter {

  private static final String TAG = Reporter.class.getSimpleName();

  public void report(Warning warning) {
    SdkLog.warn(TAG, warning.name());
  }
}
