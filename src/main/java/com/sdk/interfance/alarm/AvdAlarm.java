/*
 * Declares AvdAlarm, an empty class passed to StreamListener.onAlarmTypeAVD.
 */
package com.sdk.interfance.alarm;

public class AvdAlarm {
}
