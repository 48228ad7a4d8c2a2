/*
 * Read-only view of a stored variant: its experiment name and chosen method name.
 */
package com.apptimize;

public interface ApptimizeTestInfo {

  String getTestName();

  String getMethodName();
}
