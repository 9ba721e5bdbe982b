/*
 * Defines Java mirrors of fixed-size binary records: NetworkConfig, BitmapInfoHeader, FrameInfo,
 * WaveFormat, PtzPreset and SelectionRect. BitmapInfoHeader, WaveFormat and PtzPreset each
 * deserialize a record the same way. They wrap the first size bytes of a buffer in a stream and
 * read fields in declaration order. Int and short fields are turned into numbers through
 * ByteConverter, and the other 2-byte fields are copied raw. NetworkConfig, PtzPreset and
 * SelectionRect are inner classes, so creating one needs an enclosing SdkStructs instance.
 */
package com.sdk.interfance;

import com.sdk.network.ByteConverter;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class SdkStructs {

	/**
	 * 网络参数信息
	 */
	public class NetworkConfig {
		/**
		 * These getters return the field arrays themselves, not copies, so writing into a returned
		 * array changes this config.
		 */
		public byte[] getSzDdns1() {
			return szDdns1;
		}

		public byte[] getSzDdns2() {
			return szDdns2;
		}

		public byte[] getSzGateway() {
			return szGateway;
		}

		public byte[] getSzIPAddr() {
			return szIPAddr;
		}

		public byte[] getSzMac() {
			return szMac;
		}

		public byte[] getSzMark() {
			return szMark;
		}

		public byte[] getSzPassword() {
			return szPassword;
		}

		public byte getUpIpMode() {
			return upIpMode;
		}

		/**
		 * The fields have package access and no setters, so only code in com.sdk.interfance can
		 * fill them. Each array has a fixed capacity (36 bytes for szMac, 64 for szIPAddr) that
		 * writers must stay within.
		 */
		byte[] szMac = new byte[36];
		byte[] szIPAddr = new byte[64];
		byte   upIpMode;
		byte[] szMark = new byte[36];
		byte[] szGateway = new byte[36];
		byte[] szPassword = new byte[64];
		byte[] szDdns1 = new byte[36];
		byte[] szDdns2 = new byte[36];
	}
	/**
	 * Mirrors a 40-byte header made of nine 4-byte ints plus two 2-byte fields.
	 */
	public static class BitmapInfoHeader{
		public int biSize;
		public int biWidth;
		public int biHeight;
		/**
		 * Two-byte fields stay as raw byte pairs. deserialize copies them without conversion, so
		 * interpreting their byte order is left to whoever reads them.
		 */
		public byte[] biPlanes = new byte[2]; // sizeof(WORD)

		public byte[] biBitCount = new byte[2];//sizeof(WORD)
		public int biCompression;
		public int biSizeImage;
		public int biXPelsPerMeter;
		public int biYPelsPerMeter;
		public int biClrUsed;
		public int biClrImportant;

		/**
		 * get the size of BitmapInfoHeader struct
		 */
		public static int GetStructSize()
		{
			// Matches what deserialize consumes: 9 ints × 4 bytes + 2 fields × 2 bytes = 40.
			return 40;
		}

		/**
		 * get the BitmapInfoHeader object through the buffer
		 */
		public static BitmapInfoHeader deserialize(byte[] buffer, int size) throws IOException
		{
			// Only the first size bytes of buffer are visible, and size must be at least 40. With
			// fewer, a read fills only what remains, and the shared intByte keeps bytes from an
			// earlier field, which then land in the current one.
			ByteArrayInputStream stream = new ByteArrayInputStream(buffer, 0, size);
			DataInputStream inputStream = new DataInputStream(stream);
			ByteConverter convert = new ByteConverter();
			BitmapInfoHeader infoHeader = new BitmapInfoHeader();

			// One 4-byte scratch array is reused for every int. With enough data, each read
			// overwrites all four bytes before readInt converts them.
			byte[] intByte = new byte[4];

			inputStream.read(intByte, 0, 4);
			infoHeader.biSize = convert.readInt(intByte);

			inputStream.read(intByte, 0, 4);
			infoHeader.biWidth = convert.readInt(intByte);

			inputStream.read(intByte, 0, 4);
			infoHeader.biHeight = convert.readInt(intByte);

			// Offsets 12 and 14 are read straight into the header's own arrays.
			inputStream.read(infoHeader.biPlanes, 0, 2);

			inputStream.read(infoHeader.biBitCount, 0, 2);

			inputStream.read(intByte, 0, 4);
			infoHeader.biCompression = convert.readInt(intByte);

			inputStream.read(intByte, 0, 4);
			infoHeader.biSizeImage = convert.readInt(intByte);

			inputStream.read(intByte, 0, 4);
			infoHeader.biXPelsPerMeter = convert.readInt(intByte);

			inputStream.read(intByte, 0, 4);
			infoHeader.biYPelsPerMeter = convert.readInt(intByte);

			inputStream.read(intByte, 0, 4);
			infoHeader.biClrUsed = convert.readInt(intByte);

			inputStream.read(intByte, 0, 4);
			infoHeader.biClrImportant = convert.readInt(intByte);

			stream.close();
			inputStream.close();
			return infoHeader;
		}
	}

	/**
	 * Per-frame video metadata that is filled only through setters, since there is no deserialize.
	 * ulRelativeTime, mFrameType and mLiveHandle start at 0 until they are set.
	 */
	public static class FrameInfo{
		public int nStructSize;
		public int nWidth;
		public int nHeight;
		public int nEncodeType;
		public int nPacketType;
		public int nBand;
		public byte byChannels;
		public long ulTimestamp;
		public long ulRelativeTime = 0;
		public int isKeyFrame;
		public int ulFrameIndex;
		public int FrameRate;
		public int chlNodeID;
		public int mFrameType=0;
		public long mLiveHandle = 0;
		/**
		 * get the size of FrameInfo struct
		 */
		public static int GetSize()
		{
			// A fixed constant, not computed from the Java fields above.
			return 42;
		}

		public int getUlFrameIndex() {
			return ulFrameIndex;
		}

		public int getmFrameType (){
			return mFrameType;
		}

		public long getmLiveHandle() {
			return mLiveHandle;
		}

		public void setFrameRate(int frameRate) {
			FrameRate = frameRate;
		}

		public void setKeyFrame(int isKeyFrame) {
			this.isKeyFrame = isKeyFrame;
		}

		public void setUlFrameIndex(int ulFrameIndex) {
			this.ulFrameIndex = ulFrameIndex;
		}

		public void setUlRelativeTime(long ulRelativeTime) {
			this.ulRelativeTime = ulRelativeTime;
		}

		public void setUlTimestamp(long ulTimestamp) {
			this.ulTimestamp = ulTimestamp;
		}

		public void setbyChannels(byte byChannels) {
			this.byChannels = byChannels;
		}

		public void setchlNodeID(int chlNodeID) {
			this.chlNodeID = chlNodeID;
		}

		public void setmFrameType(int mFrameType){
			this.mFrameType = mFrameType;
		}

		public void setmLiveHandle(long mLiveHandle) {
			this.mLiveHandle = mLiveHandle;
		}

		public void setnBand(int nBand) {
			this.nBand = nBand;
		}

		public void setnEncodeType(int nEncodeType) {
			this.nEncodeType = nEncodeType;
		}

		public void setnHeight(int nHeight) {
			this.nHeight = nHeight;
		}

		public void setnPacketType(int nPacketType) {
			this.nPacketType = nPacketType;
		}

		public void setnStructSize(int nStructSize) {
			this.nStructSize = nStructSize;
		}

		public void setnWidth(int nWidth) {
			this.nWidth = nWidth;
		}
	}

	/**
	 * Mirrors an 18-byte audio format record laid out as 2+2+4+4+2+2+2 bytes. Only wFormatTag and
	 * the two ints are converted; the rest stay as raw byte pairs.
	 */
	public static class WaveFormat{
		public short wFormatTag;
		public byte[] nChannels = new byte[2]; // sizeof WORD
		public int nSamplesPerSec;
		public int nAvgBytesPerSec;
		public byte[] nBlockAlign = new byte[2];
		public byte[] wBitsPerSample = new byte[2];
		public byte[] cbSize = new byte[2];

		/**
		 * get the size of WaveFormat struct
		 */
		public static int GetStructSize()
		{
			return 18;
		}

		/**
		 * get the WaveFormat object through the buffer
		 */
		public static WaveFormat deserialize(byte[] buffer, int size) throws IOException
		{
			// size must be at least 18 for every field below to be filled from the buffer.
			ByteArrayInputStream stream = new ByteArrayInputStream(buffer, 0, size);
			DataInputStream inputStream = new DataInputStream(stream);
			ByteConverter convert = new ByteConverter();
			WaveFormat waveFormat = new WaveFormat();

			byte[] intByte = new byte[2];

			inputStream.read(intByte, 0, 2);
			waveFormat.wFormatTag = convert.readShort(intByte);

			// nChannels is copied raw from offset 2.
			inputStream.read(waveFormat.nChannels, 0, 2);

			// A new array is needed because read with length 4 on the 2-byte array would throw
			// IndexOutOfBoundsException.
			intByte = new byte[4];
			inputStream.read(intByte, 0, 4);
			waveFormat.nSamplesPerSec = convert.readInt(intByte);

			inputStream.read(intByte, 0, 4);
			waveFormat.nAvgBytesPerSec = convert.readInt(intByte);

			inputStream.read(waveFormat.nBlockAlign, 0, 2);
			inputStream.read(waveFormat.wBitsPerSample, 0, 2);
			inputStream.read(waveFormat.cbSize, 0, 2);
			stream.close();
			inputStream.close();
			return waveFormat;
		}
	}

	/**
	 * 预置位
	 */
	public class PtzPreset {
        /**
         * 预置位点
         */
		public int presetIndex;
		/**
		 * 预置点停留速度
		 */
		public int dwellSpeed;
		/**
		 * 预置点停留时间 (s)
		 */
		public int dwellTime;
		/**
		 * @return the presetIndex
		 */
		public int getPresetIndex() {
			return presetIndex;
		}
		/**
		 * @return the dwellSpeed
		 */
		public int getDwellSpeed() {
			return dwellSpeed;
		}
		/**
		 * @return the dwellTime
		 */
		public int getDwellTime() {
			return dwellTime;
		}


		/**
		 * This is an instance method, so a PtzPreset is needed to call it. deserialize reads only
		 * three 4-byte ints, the first 12 of these bytes.
		 */
		public int GetStructSize()
		{
			return 72;
		}


		/**
		 * Returns a new PtzPreset rather than filling this one, and the new object shares this
		 * one's enclosing SdkStructs. It reads presetIndex, dwellSpeed and dwellTime from offsets
		 * 0, 4 and 8, so size must be at least 12.
		 */
		public PtzPreset deserialize(byte[] buffer, int size) throws IOException
		{
			ByteArrayInputStream stream = new ByteArrayInputStream(buffer, 0, size);
			DataInputStream inputStream = new DataInputStream(stream);
			ByteConverter convert = new ByteConverter();
			PtzPreset ptzPreset = new PtzPreset();

			byte[] intByte = new byte[4];

			inputStream.read(intByte, 0, 4);
			ptzPreset.presetIndex = convert.readInt(intByte);

			inputStream.read(intByte, 0, 4);
			ptzPreset.dwellSpeed = convert.readInt(intByte);

			inputStream.read(intByte, 0, 4);
			ptzPreset.dwellTime = convert.readInt(intByte);


			stream.close();
			inputStream.close();
			return ptzPreset;
		}
	}

	/**
	 * Inner class with public fields and getters only. getReserve returns the array itself, so
	 * changes made through it show here.
	 */
	public class SelectionRect{
	    public int selBeginX;
	    public int selBeginY;
	    public int selEndX;
	    public int selEndY;
	    public int displayWidth;
	    public int displayHeight;
	    public int[] reserve = new int[2];//保留

		public int getDisplayHeight() {
			return displayHeight;
		}

		public int getDisplayWidth() {
			return displayWidth;
		}

		public int[] getReserve() {
			return reserve;
		}

		public int getSelBeginX() {
			return selBeginX;
		}

		public int getSelBeginY() {
			return selBeginY;
		}

		public int getSelEndX() {
			return selEndX;
		}

		public int getSelEndY() {
			return selEndY;
		}
	}

}
