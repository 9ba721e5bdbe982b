/*
 * Declares AlarmBase, an empty public class holding no fields or methods.
 */
package com.sdk.interfance.alarm;

public class AlarmBase {
}
