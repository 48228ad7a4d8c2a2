package com.apptimize;

/**
 * A stored entry that also names an experiment and the method chosen for it, so it serves both as
 * an entry and as ApptimizeTestInfo. Note that the constructor takes isDefault before type and
 * value, unlike StoredEntry's.
 */
public class TestVariant extends StoredEntry implements ApptimizeTestInfo {

  private final String testName;
  private final String methodName;

  public TestVariant(String testName, String methodName, boolean isDefault, String type, Object value) {
    super(type, value, isDefault);
    this.testName = testName;
    this.methodName = methodName;
  }

  public String getTestName() {
    return testName;
  }

  public String getMethodName() {
    return methodName;
  }
}
