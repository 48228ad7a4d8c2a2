/*
 * Keeps the experiment state for one session: it looks up stored entries by key, logs
 * participation, keeps user attributes per scope and queues events. Participation records go both
 * into an in-memory history and into eventStore's queue, and the optional listener is told about
 * each one. Tracked events go only to eventCache's queue. Nothing reaches disk here; callers must
 * flush the queues.
 */
package com.apptimize;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class ExperimentDelegate {

  /**
   * Held by reference, not copied, so entries the caller adds later are seen by getEntry and
   * getTestInfos.
   */
  private final Map<String, StoredEntry> entries;
  private final EventBuffer eventCache;
  private final EventBuffer eventStore;
  /**
   * LinkedHashMap keeps records in insertion order, keyed 1, 2, 3 and so on.
   */
  private final Map<Long, Map<String, Object>> history = new LinkedHashMap<Long, Map<String, Object>>();
  private final Map<UserScope, Map<String, Object>> attributes =
      new EnumMap<UserScope, Map<String, Object>>(UserScope.class);
  /**
   * A new random id is drawn for each delegate instance.
   */
  private final String userId = UUID.randomUUID().toString();
  private Apptimize.OnExperimentRunListener listener;

  public ExperimentDelegate(Map<String, StoredEntry> entries, EventBuffer eventCache, EventBuffer eventStore) {
    this.entries = entries;
    this.eventCache = eventCache;
    this.eventStore = eventStore;
  }

  public StoredEntry getEntry(String key) {
    return entries.get(key);
  }

  public void recordParticipation(String key) {
    Map<String, Object> record = new HashMap<String, Object>();
    record.put("key", key);
    record.put("time", System.currentTimeMillis());
    // Nothing in this class removes entries, so size()+1 gives consecutive numbers: the first
    // record gets 1L. The same map object is queued next, so history and the file see identical
    // data.
    history.put(history.size() + 1L, record);
    eventStore.getQueue().add(record);
    // The listener runs after the record is stored and queued, so it can already see the new
    // history entry.
    if (listener != null) {
      listener.onExperimentRun(key);
    }
  }

  /**
   * Returns the live map, not a copy.
   */
  public Map<Long, Map<String, Object>> getHistory() {
    return history;
  }

  public Map<String, ApptimizeTestInfo> getTestInfos() {
    Map<String, ApptimizeTestInfo> infos = new HashMap<String, ApptimizeTestInfo>();
    for (StoredEntry entry : entries.values()) {
      if (entry instanceof TestVariant) {
        // Keyed by test name, so if two variants share a name only the one iterated last is kept.
        // Plain StoredEntry and TypedEntry values are skipped.
        infos.put(((TestVariant) entry).getTestName(), (TestVariant) entry);
      }
    }
    return infos;
  }

  public String getUserId() {
    return userId;
  }

  public void setUserAttribute(UserScope type, String name, Object value) {
    setUserAttributes(type, Collections.singletonMap(name, value));
  }

  public void setUserAttributes(UserScope type, Map<String, Object> values) {
    // Creates the map for a scope the first time that scope is written; putAll then overwrites
    // names that already exist.
    if (!attributes.containsKey(type)) {
      attributes.put(type, new HashMap<String, Object>());
    }
    attributes.get(type).putAll(values);
  }

  public void setAttribute(String name, Object value) {
    setUserAttribute(UserScope.ANONYMOUS, name, value);
  }

  public Map<String, Object> getUserAttributes(UserScope type) {
    Map<String, Object> values = attributes.get(type);
    // Returns a copy, or an empty map for a scope that is unset or cleared, so callers never get
    // null and cannot change the stored attributes.
    return values == null ? new HashMap<String, Object>() : new HashMap<String, Object>(values);
  }

  public void clearUser(UserScope type) {
    // Drops every attribute of that scope; other scopes are untouched.
    attributes.remove(type);
  }

  public void setExperimentListener(Apptimize.OnExperimentRunListener listener) {
    this.listener = listener;
  }

  public void trackEvent(String name) {
    trackEventWithData(name, EventType.TRACK, null);
  }

  public void trackNumeric(String name, double value) {
    trackEventWithData(name, EventType.TRACK, Collections.<String, Object>singletonMap("value", value));
  }

  public void setNumeric(String name, double value) {
    trackEventWithData(name, EventType.SET, Collections.<String, Object>singletonMap("value", value));
  }

  public void trackEventWithData(String name, EventType type, Map<String, Object> data) {
    Map<String, Object> event = new HashMap<String, Object>();
    event.put("name", name);
    event.put("type", type.name());
    event.put("time", System.currentTimeMillis());
    // data is null for trackEvent; JSONObject leaves out null-valued keys when it writes the
    // event.
    event.put("data", data);
    eventCache.getQueue().add(event);
  }
}
