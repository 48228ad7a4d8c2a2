/*
 * Warnings that Reporter logs by name; the only one is a variable type mismatch.
 */
package com.apptimize;

public enum Warning {
  VARIABLE_MISMATCH
}
