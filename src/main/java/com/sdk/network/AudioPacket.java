/*
 * Holds one audio frame with its metadata and converts it to and from a flat little-endian byte
 * layout. toBytes writes type, dataLength, the payload, timestamp, a one-byte keyFrame flag, then
 * seven ints from channels to size. parse reads the same fields in the same order through a
 * ByteConverter instance, so the two must change together. getSerializedSize gives the length of
 * the buffer toBytes allocates, and copy and clone both return a shallow copy made by
 * Object.clone.
 */
package com.sdk.network;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class AudioPacket implements Cloneable
{
	public int type;
	public int dataLength;
	public byte[] data;
	public long timestamp;
	public boolean keyFrame;
	public int channels;
	public int sampleRate;
	public int bitrate;
	public int flags;
	public int frameType;
	public int duration;
	public int index = -1;
	public int size;

	/**
	 * Skips the first offset bytes of result, then reads the fields in toBytes order.
	 */
	public static AudioPacket parse(byte[] result, int offset) throws IOException
	{
		ByteArrayInputStream bis = new ByteArrayInputStream(result);
		DataInputStream dis = new DataInputStream(bis);
		ByteConverter cvt = new ByteConverter();
		AudioPacket myStructure = new AudioPacket();

		// Consume the leading offset bytes before the packet fields
		dis.read(result, 0, offset);

		// One 8-byte scratch buffer is reused for every field; readInt looks only at its first
		// four bytes, so bytes left over from the long read do not matter.
		byte[] oneField = new byte[8];
		dis.read(oneField, 0, 4);
		myStructure.type = cvt.readInt(oneField);
		dis.read(oneField, 0, 4);
		myStructure.dataLength = cvt.readInt(oneField);
		// A negative length, or one larger than the bytes still in the stream, is rejected before
		// allocating, so a corrupt length field cannot size the payload array beyond the input.
		if ( myStructure.dataLength < 0 || myStructure.dataLength > dis.available() )
		{
			throw new IOException("Invalid data length: " + myStructure.dataLength);
		}
		myStructure.data = new byte[myStructure.dataLength];
		dis.read(myStructure.data, 0, myStructure.data.length);
		dis.read(oneField, 0, 8);
		myStructure.timestamp = cvt.readLong(oneField);
		dis.read(oneField, 0, 1);
		// Any nonzero byte counts as a key frame.
		myStructure.keyFrame = ((oneField[0] != 0) ? true : false);
		dis.read(oneField, 0, 4);
		myStructure.channels = cvt.readInt(oneField);
		dis.read(oneField, 0, 4);
		myStructure.sampleRate = cvt.readInt(oneField);
		dis.read(oneField, 0, 4);
		myStructure.bitrate = cvt.readInt(oneField);
		dis.read(oneField, 0, 4);
		myStructure.flags = cvt.readInt(oneField);
		dis.read(oneField, 0, 4);
		myStructure.duration = cvt.readInt(oneField);
		dis.read(oneField, 0, 4);
		myStructure.index = cvt.readInt(oneField);
		dis.read(oneField, 0, 4);
		myStructure.size = cvt.readInt(oneField);

		bis.close();
		dis.close();
		
		return myStructure;
	}
	
	public AudioPacket copy()
	{
		Object obj = null;
		try {
			obj = super.clone();
		} catch (Exception ex) {
			  Log.e("error", ex.toString());
			  obj = null;
		  }
		// If cloning fails, the error is logged and null is returned.
		return (AudioPacket)obj;
	}
	
	public Object clone()
	{
		return copy();
	}
	
	public int getSerializedSize()
	{
		// The fixed fields total 45 bytes, so a 320-byte payload gives 365.
		return dataLength + 4 + 4 + 8 + 1 + 4 + 4 + 4 + 4 + 4 + 4 + 4;
	}
	
	public byte[] toBytes()
	{
		int pos = 0;
		byte[] frameData = new byte[getSerializedSize()];
		
		ByteConverter.writeInt(type, frameData, pos); pos += 4;
		ByteConverter.writeInt(dataLength, frameData, pos); pos += 4;
		// data must hold at least dataLength bytes, or arraycopy throws.
		System.arraycopy(data, 0, frameData, pos, dataLength); pos += dataLength;
		ByteConverter.writeLong(timestamp, frameData, pos); pos += 8;
		frameData[pos++] = (byte)(keyFrame ? 1 : 0);
		ByteConverter.writeInt(channels, frameData, pos); pos += 4;
		ByteConverter.writeInt(sampleRate, frameData, pos); pos += 4;
		ByteConverter.writeInt(bitrate, frameData, pos); pos += 4;
		ByteConverter.writeInt(flags, frameData, pos); pos += 4;
		ByteConverter.writeInt(duration, frameData, pos); pos += 4;
		ByteConverter.writeInt(index, frameData, pos); pos += 4;
		ByteConverter.writeInt(size, frameData, pos); pos += 4;
		
		return frameData;
	}
}
