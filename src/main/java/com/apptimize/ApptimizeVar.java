/*
 * Immutable description of a variable: the name used as its lookup key, a type and a subtype to
 * match, and a default that tests expect back when no stored value fits.
 */
package com.apptimize;

public class ApptimizeVar<T> {

  final String name;
  final String type;
  final String subtype;
  final T defaultValue;

  public ApptimizeVar(String name, String type, String subtype, T defaultValue) {
    this.name = name;
    this.type = type;
    this.subtype = subtype;
    this.defaultValue = defaultValue;
  }
}
