/*
 * Base class for experiment subjects; each subclass must supply baseline, its fallback method.
 */
package com.apptimize;

public abstract class ApptimizeTest {

  public abstract void baseline();
}
