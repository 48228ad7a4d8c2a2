/*
 * Declares the callback interface that receives the key of each experiment run.
 */
package com.apptimize;

public class Apptimize {

  public interface OnExperimentRunListener {
    void onExperimentRun(String name);
  }
}
