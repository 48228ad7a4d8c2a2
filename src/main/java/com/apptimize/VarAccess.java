/*
 * Static readers for ApptimizeVar's package-private fields, so other package code can read them
 * without public getters.
 */
package com.apptimize;

public class VarAccess {

  static String getName(ApptimizeVar<?> var) {
    return var.name;
  }

  static String getType(ApptimizeVar<?> var) {
    return var.type;
  }

  static String getSubtype(ApptimizeVar<?> var) {
    return var.subtype;
  }

  static Object getDefaultValue(ApptimizeVar<?> var) {
    return var.defaultValue;
  }
}
