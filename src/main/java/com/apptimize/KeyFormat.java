/*
 * Joins prefix, optional group plus a dot, and name into a key, for example build("p", "g", "n")
 * gives "pg.n"; format single-quotes a key.
 */
package com.apptimize;

public class KeyFormat {

  static String build(String prefix, String group, String name) {
    return prefix + (group != null ? group + "." : "") + name;
  }

  static String format(String key) {
    return "'" + key + "'";
  }
}
