/*
 * Drives the controller through a delegate built on a shared entries map and two file-backed
 * buffers, recreated before each test. The tests cover how runTest picks and calls a method, when
 * getVariableValue falls back to a default, property trimming and checks, per-scope user
 * attributes, and when events and participation records reach their files. They also check that
 * getTestInfos returns the stored variant objects themselves.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class ExperimentControllerTest {

  /**
   * Records in ran which method ran. checked declares a checked exception and failing throws, so
   * the tests can see how the controller treats such methods.
   */
  public static class Subject extends ApptimizeTest {
    String ran;

    public void baseline() {
      ran = "baseline";
    }

    public void variant() {
      ran = "variant";
    }

    public void checked() throws Exception {
      ran = "checked";
    }

    public void failing() {
      throw new IllegalStateException("boom");
    }
  }

  /**
   * Shared by reference with the delegate, so tests can add entries after the controller is built.
   */
  private final Map<String, StoredEntry> entries = new HashMap<String, StoredEntry>();
  private File cacheFile;
  private File storeFile;
  private ExperimentController controller;
  private final Subject subject = new Subject();

  @Before
  public void setUp() {
    cacheFile = new File(RuntimeEnvironment.getApplication().getCacheDir(), "events");
    storeFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "participation");
    EventBuffer eventCache = new EventBuffer(cacheFile);
    EventBuffer eventStore = new EventBuffer(storeFile);
    controller = new ExperimentController(new ExperimentDelegate(entries, eventCache, eventStore),
        new Settings(), new SdkRuntime(), RuntimeEnvironment.getApplication(), "key",
        eventCache, eventStore, new ApptimizeOptions());
  }

  private void assign(String experiment, String method) {
    // Stores a non-default variant whose key and test name both come from the experiment name.
    entries.put(KeyFormat.build("", null, experiment), new TestVariant(experiment, method, false, null, null));
  }

  /**
   * Parses each line of the file as one JSON object; readAllLines throws if the file was never
   * created.
   */
  private List<JSONObject> lines(File file) throws Exception {
    List<JSONObject> lines = new ArrayList<JSONObject>();
    for (String line : Files.readAllLines(file.toPath())) {
      lines.add(new JSONObject(line));
    }
    return lines;
  }

  @Test
  public void runTestRunsTheStoredVariant() {
    assign("exp", "variant");
    // A variant that completes normally makes runTest return null.
    assertNull(controller.runTest("exp", subject));
    assertEquals("variant", subject.ran);
  }

  @Test
  public void runTestFallsBackToBaseline() {
    // With no entry for the experiment, the baseline runs.
    controller.runTest("unknown", subject);
    assertEquals("baseline", subject.ran);
    // An assigned method that does not exist also falls back to baseline; ran is reset so the
    // result is not left over from the previous step.
    assign("missing", "noSuchMethod");
    subject.ran = null;
    controller.runTest("missing", subject);
    assertEquals("baseline", subject.ran);
    // A method that declares a checked exception is not run either, and baseline runs instead.
    assign("checked", "checked");
    subject.ran = null;
    controller.runTest("checked", subject);
    assertEquals("baseline", subject.ran);
  }

  @Test
  public void runTestReturnsTheVariantsRuntimeException() {
    assign("exp", "failing");
    // The variant's RuntimeException is expected back as the return value rather than thrown.
    RuntimeException thrown = controller.runTest("exp", subject);
    assertTrue(thrown instanceof IllegalStateException);
  }

  @Test
  public void runNamedTestRunsTheNamedMethod() {
    // Runs the named method directly, with no stored assignment.
    controller.runNamedTest(subject, "exp", "variant");
    assertEquals("variant", subject.ran);
  }

  @Test
  public void getVariableValueReturnsTheStoredValue() {
    entries.put("color", new StoredEntry("string", "red", false));
    // A stored, non-default entry whose type matches wins over the variable's default "blue".
    assertEquals("red", controller.getVariableValue(new ApptimizeVar<String>("color", "string", null, "blue")));
  }

  @Test
  public void getVariableValueFallsBackToTheDefault() {
    ApptimizeVar<String> color = new ApptimizeVar<String>("color", "string", null, "blue");
    // No entry at all gives the default.
    assertEquals("blue", controller.getVariableValue(color));
    // An entry flagged as default is ignored in favour of the variable's own default.
    entries.put("color", new StoredEntry("string", "red", true));
    assertEquals("blue", controller.getVariableValue(color));
    SdkLog.active = true;
    try {
      controller.getVariableValue(color);
      assertEquals("blue", controller.getVariableValue(color));
    } finally {
      SdkLog.active = false;
      SdkRuntime.mode = 0;
    }
    // A type mismatch ("int" against "string") gives the default and logs VARIABLE_MISMATCH, which
    // the next line reads back under Reporter's simple-name tag.
    entries.put("color", new StoredEntry("int", 3, false));
    assertEquals("blue", controller.getVariableValue(color));
    assertEquals("VARIABLE_MISMATCH", ShadowLog.getLogsForTag("Reporter").get(0).msg);

    ApptimizeVar<Object> list = new ApptimizeVar<Object>("list", "array", "int", "none");
    // Same type but a different subtype gives the default, and so does a plain StoredEntry with no
    // subtype; only a TypedEntry with subtype "int" returns its value.
    entries.put("list", new TypedEntry("array", "string", "[a]", false));
    assertEquals("none", controller.getVariableValue(list));
    entries.put("list", new StoredEntry("array", "[1]", false));
    assertEquals("none", controller.getVariableValue(list));
    entries.put("list", new TypedEntry("array", "int", "[1]", false));
    assertEquals("[1]", controller.getVariableValue(list));
  }

  @Test
  public void propertiesAreTrimmedAndChecked() throws Exception {
    Properties props = new Properties();
    // Surrounding spaces are expected to be trimmed, so " 42 " parses to 42, while a non-numeric
    // value or an extra property must raise ConfigException.
    props.setProperty("", " 42 ");
    ExperimentController.trimProperties(props);
    assertEquals(Long.valueOf(42), ExperimentController.getLongProperty(props));
    props.setProperty("", "many");
    assertThrows(ConfigException.class, () -> ExperimentController.getLongProperty(props));
    props.setProperty("other", "1");
    assertThrows(ConfigException.class, () -> ExperimentController.trimProperties(props));
  }

  @Test
  public void userAttributesAreKeptPerScope() {
    // setAttribute lands in ANONYMOUS, so clearing CUSTOMER must leave visits at 3 and give
    // CUSTOMER an empty map.
    controller.setAttribute("visits", 3);
    controller.setUserAttribute(UserScope.CUSTOMER, "plan", "gold");
    controller.clearUser(UserScope.CUSTOMER);
    assertEquals(3, controller.getUserAttributes(UserScope.ANONYMOUS).get("visits"));
    assertTrue(controller.getUserAttributes(UserScope.CUSTOMER).isEmpty());
  }

  @Test
  public void trackedEventsReachTheCacheFileOnFlush() throws Exception {
    controller.trackEvent("opened");
    controller.setNumeric("score", 7);
    // The file does not exist yet because tracked events are only queued in memory before flush.
    assertFalse(cacheFile.exists());
    controller.flush();
    // The second flush finds the queue already cleared, so the file still holds exactly two lines.
    controller.flush();
    List<JSONObject> events = lines(cacheFile);
    assertEquals(2, events.size());
    assertEquals("opened", events.get(0).getString("name"));
    assertEquals("TRACK", events.get(0).getString("type"));
    assertEquals("SET", events.get(1).getString("type"));
    // setNumeric stores a double, so 7 comes back as 7.0 and is compared with zero tolerance.
    assertEquals(7, events.get(1).getJSONObject("data").getDouble("value"), 0);
  }

  @Test
  public void runTestRecordsParticipation() throws Exception {
    List<String> heard = new ArrayList<String>();
    // The method reference collects each key the listener is given.
    controller.setExperimentListener(heard::add);
    assign("exp", "variant");
    controller.runTest("exp", subject);
    controller.flush();
    // The first participation record is numbered 1L, as size()+1 on an empty history gives.
    assertEquals("exp", controller.getHistory().get(1L).get("key"));
    assertEquals("exp", lines(storeFile).get(0).getString("key"));
    assertEquals(List.of("exp"), heard);
  }

  @Test
  public void getTestInfosListsTheStoredVariants() {
    assign("exp", "variant");
    entries.put("color", new StoredEntry("string", "red", false));
    Map<String, ApptimizeTestInfo> infos = controller.getTestInfos();
    // Only the TestVariant counts; the plain color entry is skipped.
    assertEquals(1, infos.size());
    // assertSame shows that getTestInfos returns the stored entry object itself, not a copy.
    assertSame(entries.get("exp"), infos.get("exp"));
  }
}
