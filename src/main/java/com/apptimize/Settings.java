/*
 * Empty class; the tests pass a fresh instance to the controller.
 */
package com.apptimize;

public class Settings {
}
