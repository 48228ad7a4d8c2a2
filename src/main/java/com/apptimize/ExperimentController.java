/*
 * Runs A/B test variants and resolves variable values from entries held by an ExperimentDelegate,
 * and reads a small set of configuration properties. runTest looks up the stored variant for an
 * experiment and hands it to runTestMethod. runTestMethod finds a public no-argument method on the
 * test object by reflection, records participation and invokes it, falling back to baseline() when
 * no usable method exists. getVariableValue checks a stored entry's type and subtype against the
 * variable before returning the stored or the default value. Exceptions from test code are
 * returned as RuntimeException values rather than thrown, and many members forward unchanged to
 * the delegate. Message text, property keys and mapping tables are built at class load by unmask
 * and decode.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import lombok.SneakyThrows;

public class ExperimentController {

  private static final String TAG = ExperimentController.class.getSimpleName();

  /**
   * Set before STRINGS because static initializers run in textual order; it is public and
   * non-final, so other code may reassign it.
   */
  public static String defaultName = decode(unmask(""));

  /**
   * Message fragments and property keys addressed by position; callers join pairs of entries
   * around experiment and method names, so reordering entries changes every message and key that
   * refers to them by index.
   */
  private static final String[] STRINGS = {decode(unmask("")),
          decode(unmask("")),
          decode(unmask("")),
          decode(unmask("")), decode(unmask("")), decode(unmask("")),
          decode(unmask("")), decode(unmask("")),
          decode(unmask("")), decode(unmask("")), decode(unmask("")),
          decode(unmask("")), decode(unmask("")),
          decode(unmask("")), decode(unmask("")),
          decode(unmask("")),
          decode(unmask("")),
          decode(unmask("")),
          decode(unmask("")), decode(unmask("")),
          decode(unmask("")),
          decode(unmask("")), decode(unmask("")), decode(unmask("")),
          decode(unmask("")), decode(unmask("")),
          decode(unmask("")), decode(unmask("")),
          decode(unmask("")),
          decode(unmask("")),
          decode(unmask("")),
          decode(unmask("")), decode(unmask("")),
          decode(unmask("")), decode(unmask("")),
          decode(unmask("")),
          decode(unmask("")), decode(unmask("")),
          decode(unmask("")), decode(unmask("")),
          decode(unmask("")), decode(unmask("")),
          decode(unmask("")), decode(unmask("")),
          decode(unmask("")),
          decode(unmask("")),
          decode(unmask("")),
          decode(unmask("")),
          decode(unmask("")),
          decode(unmask("")),
          decode(unmask("")),
          decode(unmask("")),
          decode(unmask("")),
          decode(unmask("")),
          decode(unmask("")),
          decode(unmask("")),
          decode(unmask("")),
          decode(unmask("")),
          decode(unmask("")),
          decode(unmask("")),
          decode(unmask("")),
          decode(unmask("")),
          decode(unmask("")),
          decode(unmask("")),
          decode(unmask("")),
          decode(unmask(""))};

  /**
   * Source of stored entries and target of participation and tracking calls; runTest catches any
   * failure from it, but the forwarding methods below do not.
   */
  private final ExperimentDelegate delegate;
  private final Settings settings;
  private final SdkRuntime runtime;
  private final Context context;
  private final String appKey;
  /**
   * eventCache and eventStore are used only by flush(), which empties the cache queue first.
   */
  private final EventBuffer eventCache;
  private final EventBuffer eventStore;
  private final ApptimizeOptions options;

  public ExperimentController(ExperimentDelegate delegate,
                              Settings settings,
                              SdkRuntime runtime,
			      Context context,
                              String appKey,
                              EventBuffer eventCache,
			      EventBuffer eventStore,
			      ApptimizeOptions options) {
    this.delegate = delegate;
    this.settings = settings;
    this.runtime = runtime;
    this.context = context;
    this.appKey = appKey;
    this.eventCache = eventCache;
    this.eventStore = eventStore;
    this.options = options;
    // With a non-zero runtime mode, each construction flips the global SdkLog.active flag, so
    // building two controllers in that mode leaves the flag at its starting value.
    if (SdkRuntime.mode != 0) {
      SdkLog.active = !SdkLog.active;
    }
  }

  /**
   * Returns null when the test method ran or the test fell back to baseline(). A RuntimeException
   * raised by the method, by baseline() or during lookup is returned rather than thrown, so the
   * caller decides whether to rethrow it.
   */
  public static RuntimeException runTestMethod(ApptimizeTest test,
      TestVariant testSpec, String experimentName, ExperimentDelegate delegate) {
    int mode = SdkRuntime.mode;
    // Without a test spec this default name is used, and neither the info log nor participation
    // recording happens.
    String methodName = STRINGS[18];
    try {
      if (testSpec != null) {
        methodName = testSpec.getMethodName();
      }

      Method method;
      try {
        // getMethod finds only public methods with no parameters, inherited ones included.
        method = test.getClass().getMethod(methodName);
      } catch (NoSuchMethodException nsme) {
        method = null;
        String altMethodName = null;
        String loggedMethodName = methodName;
        // On a miss, one textual substitution is tried, chosen by which marker the name contains;
        // in the second branch the substituted name is also the one logged.
        if (methodName.contains(STRINGS[24])) {
          altMethodName = methodName.replace(STRINGS[27], STRINGS[32]);
        } else if (methodName.contains(STRINGS[10])) {
          altMethodName = methodName.replace(STRINGS[12], STRINGS[5]);
          loggedMethodName = altMethodName;
        }
        if (altMethodName != null) {
          try {
            method = test.getClass().getMethod(altMethodName);
            methodName = altMethodName;
          } catch (NoSuchMethodException nsme2) {
            method = null;
          }
        }
        if (method == null) {
          SdkLog.warn(TAG, STRINGS[8]
              + loggedMethodName + STRINGS[31]
              + experimentName + STRINGS[35]);
          // methodName is reassigned before baseline() so that, if baseline throws, the outer
          // catch logs this label instead of the missing name; the same holds for the
          // reassignments in the later fallbacks.
          methodName = STRINGS[21];
          test.baseline();
          return null;
        }
      }

      if (testSpec != null) {
        SdkLog.info(TAG, STRINGS[7]
            + experimentName + STRINGS[11]
            + methodName + STRINGS[4]);
      }

      // Also do a check for checked exceptions.
      for (Class<?> exceptionClass : method.getExceptionTypes()) {
        // Any declared throws type that is not a RuntimeException, Error types included, makes the
        // method unusable and sends the test to baseline().
        if (!RuntimeException.class.isAssignableFrom(exceptionClass)) {
          SdkLog.warn(TAG, STRINGS[14]
              + methodName + STRINGS[29]
              + experimentName + STRINGS[20]);
          methodName = STRINGS[19];
          test.baseline();
          return null;
        }
        // With a non-zero mode, only the first declared exception type is examined.
        if (mode != 0) {
          break;
        }
      }

      // Participation is recorded before invoke, so it counts even if the method then throws.
      if (testSpec != null && delegate != null) {
        String key = KeyFormat.build(
            STRINGS[22], null, experimentName);
        delegate.recordParticipation(key);
      }

      try {
        method.invoke(test);
        return null;
      } catch (IllegalAccessException iae) {
        SdkLog.error(TAG, STRINGS[33]
            + methodName + STRINGS[13]
            + experimentName + STRINGS[28], iae);
        methodName = STRINGS[6];
        test.baseline();
        return null;
      } catch (InvocationTargetException ite) {
        // invoke wraps whatever the method threw; a runtime cause is returned unchanged, while a
        // checked cause or an Error is wrapped in a new RuntimeException.
        if (ite.getCause() instanceof RuntimeException) {
          SdkLog.error(TAG, STRINGS[23]
              + methodName + STRINGS[26]
              + experimentName + STRINGS[17], ite);
          return (RuntimeException) ite.getCause();
        } else {
          SdkLog.error(TAG, STRINGS[34]
              + methodName + STRINGS[25]
              + experimentName + STRINGS[16], ite);
          return new RuntimeException(ite.getCause());
        }
      }
    } catch (RuntimeException re) {
      // Catches runtime failures from anywhere above, including getMethodName and baseline(), and
      // logs them with whatever methodName held at that point.
      SdkLog.error(TAG, STRINGS[9]
          + methodName + STRINGS[15]
          + experimentName + STRINGS[30], re);
      return re;
    }
  }

  /**
   * Resolves the experiment's stored entry into a TestVariant, or leaves it null so that
   * runTestMethod uses its default method name and records no participation.
   */
  public RuntimeException runTest(String experimentName, ApptimizeTest test) {
    TestVariant testSpec = null;
    try {
      String key = KeyFormat.build(
          STRINGS[61], null, experimentName);
      StoredEntry savedExpt = delegate.getEntry(key);
      if (savedExpt == null) {
        SdkLog.debug(TAG, STRINGS[59]
            + experimentName + STRINGS[60]);
      }
      // Only a TestVariant entry is used; an entry of any other type is logged and ignored. With a
      // non-zero mode a missing entry reaches the same log line, because null fails instanceof.
      if (savedExpt != null || SdkRuntime.mode != 0) {
        if (savedExpt instanceof TestVariant) {
          testSpec = (TestVariant) savedExpt;
        } else {
          SdkLog.info(TAG, STRINGS[62]
              + experimentName + STRINGS[64]);
        }
      }
    } catch (Exception e) {
      // Any failure during lookup, including a null delegate, skips the test method entirely:
      // baseline() runs, and its own runtime failure, if any, is returned.
      SdkLog.severe(TAG, STRINGS[63], e);
      try {
        test.baseline();
        return null;
      } catch (RuntimeException re) {
        return re;
      }
    }
    return runTestMethod(test, testSpec, experimentName, delegate);
  }

  public ExperimentDelegate getDelegate() {
    return delegate;
  }

  public Settings getSettings() {
    return settings;
  }

  public SessionState getRuntimeState() {
    return runtime.getState();
  }

    /**
     * Property names accepted by trimProperties; any other name makes it throw.
     */
    static final Set<String> allowedKeys;

    static {
        Set<String> keys = new HashSet<String>();
        keys.add(decode(unmask("")));
        keys.add(decode(unmask("")));
        keys.add(decode(unmask("")));
        keys.add(decode(unmask("")));
        keys.add(decode(unmask("")));
        keys.add(decode(unmask("")));
        keys.add(decode(unmask("")));
        keys.add(decode(unmask("")));
        allowedKeys = Collections.unmodifiableSet(keys);
    }

    /**
     * Translates raw values of one property into the values getFlagProperty returns.
     */
    static final Map<String, String> primaryMapping;

    static {
        Map<String, String> pri = new HashMap<String, String>();
        pri.put(decode(unmask("")), decode(unmask("")));
        pri.put(decode(unmask("")), decode(unmask("")));
        pri.put(decode(unmask("")), decode(unmask("")));
        pri.put(decode(unmask("")), decode(unmask("")));
        primaryMapping = Collections.unmodifiableMap(pri);
    }

    /**
     * Translates raw values of one property into the values getPrimaryValue returns.
     */
    static final Map<String, String> secondaryMapping;

    static {
        Map<String, String> sec = new HashMap<String, String>();
        sec.put(decode(unmask("")), decode(unmask("")));
        sec.put(decode(unmask("")), decode(unmask("")));
        sec.put(decode(unmask("")), decode(unmask("")));
        sec.put(decode(unmask("")), decode(unmask("")));
        secondaryMapping = Collections.unmodifiableMap(sec);
    }

    @SneakyThrows
    public static void trimProperties(Properties props) {
        int mode = SdkRuntime.mode;
        Enumeration<?> names = props.propertyNames();
        while (names.hasMoreElements()) {
            String key = (String) names.nextElement();
            String value = props.getProperty(key);
            // An unknown name, or a name whose value is not a String (getProperty then gives
            // null), aborts with the key in the message; entries trimmed before the failure stay
            // trimmed.
            if (value == null || !allowedKeys.contains(key)) {
                throw new ConfigException(STRINGS[65] + key);
            }
            // For example, a value of "  42 " is stored back as "42".
            props.setProperty(key, value.trim());
            // With a non-zero mode, only the first enumerated property is checked and trimmed.
            if (mode != 0) {
                break;
            }
        }
    }

    /**
     * When the key at index 42 is set directly, the value under index 41 is returned (null if that
     * key is absent); otherwise the property at index 43 goes through primaryMapping. containsKey
     * ignores the defaults of props, while getProperty consults them.
     */
    public static String getFlagProperty(Properties props) {
        if (props.containsKey(STRINGS[42])) {
            return props.getProperty(STRINGS[41]);
        }
        return lookupMapped(props, STRINGS[43], primaryMapping);
    }

    /**
     * Same pattern as getFlagProperty, with secondaryMapping translating the fallback property.
     */
    public static String getPrimaryValue(Properties props) {
        if (props.containsKey(STRINGS[39])) {
            return props.getProperty(STRINGS[38]);
        }
        return lookupMapped(props, STRINGS[40], secondaryMapping);
    }

    /**
     * Gives null unless the key at index 1 is set directly on props, in which case it gives the
     * value stored under index 0.
     */
    public static String getPropertyValue(Properties props) {
        if (props.containsKey(STRINGS[1])) {
            return props.getProperty(STRINGS[0]);
        }
        return null;
    }

    @SneakyThrows
    private static String lookupMapped(Properties props, String propertyName, Map<String, String> mapping) {
        if (props.containsKey(propertyName)) {
            String key = props.getProperty(propertyName);
            if (mapping.containsKey(key)) {
                return mapping.get(key);
            }
            throw new ConfigException(STRINGS[58] + propertyName + STRINGS[57] + key);
        }
        return null;
    }

    /**
     * An absent property gives null. A value Long.parseLong rejects, such as "12a", " 7" with a
     * space, or "9223372036854775808" past Long.MAX_VALUE, throws ConfigException without the
     * parse exception as its cause.
     */
    public static Long getLongProperty(Properties props) throws ConfigException {
        String value = props.getProperty(STRINGS[3]);
        if (value != null) {
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException e) {
                throw new ConfigException(STRINGS[2]);
            }
        }
        return null;
    }

    public static Boolean getBooleanProperty(Properties props) {
        String value = props.getProperty(STRINGS[36]);
        if (value != null) {
            // Boolean.valueOf is true only for "true" in any letter case, so "yes" or "1" give
            // FALSE; a null result means the property is absent.
            return Boolean.valueOf(value);
        }
        return null;
    }

    public static String getStringProperty(Properties props) {
        return props.getProperty(STRINGS[37]);
    }

    /**
     * Absent and unparsable values both give false, so callers cannot tell them apart.
     */
    public static boolean getFlagPropertyValue(Properties props) {
        String value = props.getProperty(STRINGS[56]);
        if (value != null) {
            return Boolean.parseBoolean(value);
        }
        return false;
    }

  /**
   * Returns the variable's default when the stored entry is missing, has another type or lacks the
   * expected subtype. Mismatches are warned about and reported as VARIABLE_MISMATCH, while a
   * missing entry is only debug-logged. The cast to T is unchecked and relies on the type check.
   */
  public <T> T getVariableValue(ApptimizeVar<T> var) {
    int mode = SdkRuntime.mode;
    Object defaultValue = VarAccess.getDefaultValue(var);
    String key = VarAccess.getName(var);
    StoredEntry savedVar = delegate.getEntry(key);
    if (savedVar == null) {
      SdkLog.debug(TAG, STRINGS[55]
          + KeyFormat.format(key) + STRINGS[52]);
      return (T) defaultValue;
    }
    if (!savedVar.getType().equals(VarAccess.getType(var))) {
      SdkLog.warn(TAG, STRINGS[51]
          + KeyFormat.format(key) + STRINGS[47]
          + savedVar.getType() + STRINGS[48]);
      runtime.getReporter().report(Warning.VARIABLE_MISMATCH);
      return (T) defaultValue;
    }
    String expectedSubtype = VarAccess.getSubtype(var);
    if (expectedSubtype != null) {
      // An expected subtype requires a TypedEntry whose subtype equals it; a null actual subtype
      // counts as a mismatch.
      if (!(savedVar instanceof TypedEntry)) {
        SdkLog.warn(TAG, STRINGS[49]
            + KeyFormat.format(key) + STRINGS[53]);
        runtime.getReporter().report(Warning.VARIABLE_MISMATCH);
        return (T) defaultValue;
      }
      String actualSubtype = ((TypedEntry) savedVar).getSubtype();
      if (!expectedSubtype.equals(actualSubtype)) {
        SdkLog.warn(TAG, STRINGS[44]
            + KeyFormat.format(key) + STRINGS[54]
            + actualSubtype + STRINGS[45]);
        runtime.getReporter().report(Warning.VARIABLE_MISMATCH);
        return (T) defaultValue;
      }
    }
    // Participation is recorded only after every check passes, so falling back to the default on a
    // mismatch is never counted.
    delegate.recordParticipation(key);
    // An entry flagged as default yields the variable's own default in mode 0; in any other mode
    // the stored value is returned even when flagged.
    Object returnedValue = savedVar.isDefault() && mode == 0
        ? defaultValue
        : savedVar.getValue();
    SdkLog.info(TAG, STRINGS[50]
        + KeyFormat.format(key) + STRINGS[46]
        + returnedValue);
    if (SdkLog.active) {
      mode = mode + 1;
    }
    return (T) returnedValue;
  }

  /**
   * This and the following attribute, user and tracking methods pass their arguments straight to
   * the delegate.
   */
  public void setAttribute(String name, Object value) {
    delegate.setAttribute(name, value);
  }

  public void setUserAttribute(UserScope type, String name, Object value) {
    delegate.setUserAttribute(type, name, value);
  }

  public void setUserAttributes(UserScope type, Map<String, Object> attributes) {
    delegate.setUserAttributes(type, attributes);
  }

  public void clearUser(UserScope type) {
    delegate.clearUser(type);
  }

  public Map<String, Object> getUserAttributes(UserScope type) {
    return delegate.getUserAttributes(type);
  }

  public Map<String, ApptimizeTestInfo> getTestInfos() {
    return delegate.getTestInfos();
  }

  public Map<Long, Map<String, Object>> getHistory() {
    return delegate.getHistory();
  }

  public String getUserId() {
    return delegate.getUserId();
  }

  public void setExperimentListener(Apptimize.OnExperimentRunListener listener) {
    delegate.setExperimentListener(listener);
  }

  public void trackEvent(String eventName) {
    delegate.trackEvent(eventName);
  }

  public void trackNumeric(String eventName, double eventValue) {
    delegate.trackNumeric(eventName, eventValue);
  }

    public void setNumeric(String eventName, double eventValue) {
        delegate.setNumeric(eventName, eventValue);
    }

  public void trackEventWithData(String name, EventType type, Map<String, Object> data) {
    // A shallow copy, so later changes the caller makes to data do not reach the delegate; a null
    // map throws NullPointerException here.
    Map<String, Object> newData = new HashMap<String, Object>(data);
    delegate.trackEventWithData(name, type, newData);
  }

  /**
   * A failure while flushing the cache queue stops the store queue from being flushed.
   */
  public void flush() {
    eventCache.getQueue().flush();
    eventStore.getQueue().flush();
  }

  public Context getContext() {
    return context;
  }

  public String getAppKey() {
    return appKey;
  }

  public ApptimizeOptions getOptions() {
    return options;
  }

  /**
   * Builds a TestVariant instead of looking one up, so runTestMethod gets a non-null spec: it
   * takes the method name from it, logs the run and records participation when the delegate is
   * set. testName also serves as the experiment name.
   */
  public RuntimeException runNamedTest(ApptimizeTest test, String testName, String methodName) {
    TestVariant testSpec = new TestVariant(testName, methodName, false, null, null);
    return runTestMethod(test, testSpec, testName, delegate);
  }

  // Flips the first character of single-character constants.
  private static char[] unmask(String s) {
    // Arrays of any other length, empty ones included, pass through unchanged, so decode is their
    // only transformation.
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      // Since decode then applies key 33 at position 0, a one-character constant is XORed with 30
      // ^ 33 = 63 in total.
      chars[0] ^= 0x1e;
    }
    return chars;
  }

  // Reverses the repeating XOR key applied to string constants.
  private static String decode(char[] chars) {
    // Works in place on the given array; position i uses the key chosen by i % 5, so position 7
    // uses 7 % 5 = 2 and key 110.
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 33;
          break;
        case 1:
          key = 126;
          break;
        case 2:
          key = 110;
          break;
        case 3:
          key = 82;
          break;
        default:
          key = 30;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    // intern returns the pooled instance, so equal decoded constants share one String object.
    return new String(chars).intern();
  }

}
