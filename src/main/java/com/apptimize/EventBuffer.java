/*
 * Wraps one EventQueue bound to the given file and hands it out.
 */
package com.apptimize;

import java.io.File;

public class EventBuffer {

  private final EventQueue queue;

  public EventBuffer(File file) {
    this.queue = new EventQueue(file);
  }

  public EventQueue getQueue() {
    return queue;
  }
}
