/*
 * Stored entry with an extra subtype; tests expect array variables to match on it as well as on
 * type.
 */
package com.apptimize;

public class TypedEntry extends StoredEntry {

  private final String subtype;

  public TypedEntry(String type, String subtype, Object value, boolean isDefault) {
    super(type, value, isDefault);
    this.subtype = subtype;
  }

  public String getSubtype() {
    return subtype;
  }
}
