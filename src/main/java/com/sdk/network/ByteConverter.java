/*
 * Converts ints, longs and shorts to and from little-endian bytes, least significant byte first.
 * The writers are static and fill a caller's buffer at an offset, while the readers are instance
 * methods that read from index 0.
 */
package com.sdk.network;

public class ByteConverter
{

	public static void writeInt(int value, byte[] data, int offset)
	{
		int i;
	    for (i = 0; i < 4; i++)
	    {
	    	data[offset + i] = (byte)(value >> (8 * i));
	    }

	}
	
	public static void writeLong(long value, byte[] data, int offset)
	{
		int i;
	    for (i = 0; i < 8; i++)
	    {
	    	data[offset + i] = (byte)(value >> (8 * i));
	    }

	}
	
	public int readInt(byte[] data)
	{
		int ret = 0;
		int i;
		for (i = 0; i < 4; i++) {
			ret <<= 8;
			// data[3] is taken first and shifted up, so data[0] ends as the low byte: bytes 04 03
			// 02 01 give 0x01020304.
			ret |= (int)data[3-i] & 0xFF;
		}
		return ret;
	}
	
	/**
	 * Reads data[0..1] as a little-endian short.
	 */
	public short readShort(byte[] data)
	{
		return (short)((data[0] & 0xFF) | (data[1] & 0xFF) << 8);
	}

	public long readLong(byte[] data) {
		long ret = 0;
		int i;
		int shift = 0;
		for (i = 0; i < 8; i++) {
			long value = data[i];
			if ( value < 0 ) value += 256;
			
			ret += (value << shift);
			shift += 8;
		}
		return ret;
	}

}
