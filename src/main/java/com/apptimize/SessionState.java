/*
 * Empty class; each SdkRuntime creates and holds one instance.
 */
package com.apptimize;

public class SessionState {
}
