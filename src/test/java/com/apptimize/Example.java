/*
 * Builds the whole object graph by hand and prints each result, so a reader can watch the flow end
 * to end. It stores a greenButton assignment for checkout and a discount of 0.15, then runs the
 * experiment and reads the variable. After that it sets and prints a customer attribute, tracks
 * two events, flushes, and prints both event files line by line.
 */
package com.apptimize;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

// Plays the app that uses the library: hands in the stored assignments and the event files,
// runs an experiment, reads a variable, sets an attribute, tracks two events and flushes.
@RunWith(RobolectricTestRunner.class)
public class Example {

  public static class Checkout extends ApptimizeTest {
    public void baseline() {
      System.out.println("ran baseline");
    }

    public void greenButton() {
      System.out.println("ran greenButton");
    }
  }

  @Test
  public void run() throws Exception {
    // Sends Robolectric's captured Android log output to standard out, so Reporter warnings show
    // up next to the prints.
    ShadowLog.stream = System.out;
    Context context = RuntimeEnvironment.getApplication();
    Map<String, StoredEntry> entries = new HashMap<String, StoredEntry>();
    // The stored method is greenButton, so runTest should print "ran greenButton" rather than the
    // baseline.
    entries.put(KeyFormat.build("", null, "checkout"), new TestVariant("checkout", "greenButton", false, null, null));
    // A non-default double whose type matches the variable read below, so 0.15 is expected instead
    // of the 0.0 default.
    entries.put("discount", new StoredEntry("double", 0.15, false));
    File cacheFile = new File(context.getCacheDir(), "events");
    File storeFile = new File(context.getFilesDir(), "participation");
    // The same two buffers go to both the delegate and the controller, so both share the same
    // queues.
    EventBuffer eventCache = new EventBuffer(cacheFile);
    EventBuffer eventStore = new EventBuffer(storeFile);
    ExperimentController controller = new ExperimentController(
        new ExperimentDelegate(entries, eventCache, eventStore), new Settings(), new SdkRuntime(),
        context, "app-key", eventCache, eventStore, new ApptimizeOptions());

    System.out.println("runTest returned " + controller.runTest("checkout", new Checkout()));
    System.out.println("discount = " + controller.getVariableValue(new ApptimizeVar<Double>("discount", "double", null, 0.0)));
    controller.setUserAttribute(UserScope.CUSTOMER, "plan", "gold");
    System.out.println("customer attributes = " + controller.getUserAttributes(UserScope.CUSTOMER));
    controller.trackEvent("opened");
    controller.trackNumeric("purchase", 9.99);
    // Events stay in memory until this flush; afterwards the cache file holds the two tracked
    // events and the store file the participation record.
    controller.flush();
    System.out.println(cacheFile + ":\n" + String.join("\n", Files.readAllLines(cacheFile.toPath())));
    System.out.println(storeFile + ":\n" + String.join("\n", Files.readAllLines(storeFile.toPath())));
  }
}
