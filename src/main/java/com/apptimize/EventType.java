/*
 * Event kinds: TRACK for trackEvent and trackNumeric, SET for setNumeric.
 */
package com.apptimize;

public enum EventType {
  TRACK,
  SET
}
