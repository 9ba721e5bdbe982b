/*
 * Holds one public 64-byte array, allocated per instance, for alarm data.
 */
package com.sdk.interfance.alarm;

public class DeviceAlarmInfo {
	public byte[] data = new byte[64];// 数据信息
}
