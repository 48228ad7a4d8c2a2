/*
 * Each instance creates its own SessionState and Reporter and hands them out; mode is static and
 * so shared by every instance.
 */
package com.apptimize;

public class SdkRuntime {

  public static int mode = 0;

  private final SessionState state = new SessionState();
  private final Reporter reporter = new Reporter();

  public SessionState getState() {
    return state;
  }

  public Reporter getReporter() {
    return reporter;
  }
}
