package com.sdk.interfance;

import com.sdk.network.ByteConverter;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Device information returned by login: five little-endian ints, then the firmware version text.
 */
public class DeviceInfo {
	public int deviceType;
	public int videoInputNum;
	public int netVideoInputNum;
	public int buildDate;
	public int buildTime;
	public byte[] firmwareVersionEx = new byte[64];

	public static int GetStructSize()
	{
		return 20 + 64;
	}

	/**
	 * Skips the first size bytes of buffer, then reads the fields in declaration order; a short
	 * buffer throws EOFException.
	 */
	public static DeviceInfo deserialize(byte[] buffer, int size) throws IOException
	{
		DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(buffer));
		ByteConverter convert = new ByteConverter();
		DeviceInfo info = new DeviceInfo();
		byte[] intByte = new byte[4];

		inputStream.skipBytes(size);
		inputStream.readFully(intByte);
		info.deviceType = convert.readInt(intByte);
		inputStream.readFully(intByte);
		info.videoInputNum = convert.readInt(intByte);
		inputStream.readFully(intByte);
		info.netVideoInputNum = convert.readInt(intByte);
		inputStream.readFully(intByte);
		info.buildDate = convert.readInt(intByte);
		inputStream.readFully(intByte);
		info.buildTime = convert.readInt(intByte);
		inputStream.readFully(info.firmwareVersionEx);
		inputStream.close();
		return info;
	}
}
