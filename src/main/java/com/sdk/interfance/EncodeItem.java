package com.sdk.interfance;

import com.sdk.network.ByteConverter;

/**
 * One stream encode setting. serialize writes resolution, minBitrate, maxBitrate, the number of
 * bitrateRange entries and the entries, as little-endian ints.
 */
public class EncodeItem {
	public int resolution;
	public int minBitrate;
	public int maxBitrate;
	public int[] bitrateRange = new int[0];

	public byte[] serialize()
	{
		byte[] data = new byte[16 + 4 * bitrateRange.length];
		ByteConverter.writeInt(resolution, data, 0);
		ByteConverter.writeInt(minBitrate, data, 4);
		ByteConverter.writeInt(maxBitrate, data, 8);
		ByteConverter.writeInt(bitrateRange.length, data, 12);
		for (int i = 0; i < bitrateRange.length; i++) {
			ByteConverter.writeInt(bitrateRange[i], data, 16 + 4 * i);
		}
		return data;
	}
}
