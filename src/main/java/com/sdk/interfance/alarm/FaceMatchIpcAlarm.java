/*
 * Declares FaceMatchIpcAlarm, an empty class passed to onAlarmTypeFaceMatchForIPC.
 */
package com.sdk.interfance.alarm;

public class FaceMatchIpcAlarm {
}
