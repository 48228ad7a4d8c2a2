/*
 * Scopes keying user attributes; plain setAttribute calls go to ANONYMOUS.
 */
package com.apptimize;

public enum UserScope {
  ANONYMOUS,
  CUSTOMER
}
