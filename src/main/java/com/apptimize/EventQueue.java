/*
 * Holds event maps in memory until flush, which turns each one into a JSON line and appends them
 * all in UTF-8 to the file, creating the file if needed. If the write fails, @SneakyThrows
 * rethrows the IOException unchecked.
 */
package com.apptimize;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

public class EventQueue {

  private final File file;
  private final List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();

  EventQueue(File file) {
    this.file = file;
  }

  public void add(Map<String, Object> event) {
    events.add(event);
  }

  @SneakyThrows
  public void flush() {
    List<String> lines = new ArrayList<String>();
    for (Map<String, Object> event : events) {
      lines.add(new JSONObject(event).toString());
    }
    Files.write(file.toPath(), lines, StandardCharsets.UTF_8,
        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    // Clearing comes after the write, so a failed write leaves the events queued, and a second
    // flush appends nothing new.
    events.clear();
  }
}
