/*
 * Declares MotionAlarm, an empty public class with no fields or methods.
 */
package com.sdk.interfance.alarm;

public class MotionAlarm {
}
