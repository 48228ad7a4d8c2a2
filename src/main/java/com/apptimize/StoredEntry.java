/*
 * Immutable record of a stored value: its type tag, the value itself and an isDefault flag. Tests
 * expect the variable's own default whenever the flag is true or the type tag differs from the
 * variable's type.
 */
package com.apptimize;

public class StoredEntry {

  private final String type;
  private final Object value;
  private final boolean isDefault;

  public StoredEntry(String type, Object value, boolean isDefault) {
    this.type = type;
    this.value = value;
    this.isDefault = isDefault;
  }

  public String getType() {
    return type;
  }

  public Object getValue() {
    return value;
  }

  public boolean isDefault() {
    return isDefault;
  }
}
