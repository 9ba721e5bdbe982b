/*
 * Declares FaceMatchAlarm, an empty class passed to StreamListener.onAlarmTypeFaceMatch.
 */
package com.sdk.interfance.alarm;

public class FaceMatchAlarm {
}
