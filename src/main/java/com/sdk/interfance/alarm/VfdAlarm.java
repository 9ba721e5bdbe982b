/*
 * Declares VfdAlarm, an empty class passed to StreamListener.onAlarmTypeVFD.
 */
package com.sdk.interfance.alarm;

public class VfdAlarm {
}
