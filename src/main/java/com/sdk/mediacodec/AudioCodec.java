/*
 * Wraps native G711, ADPCM and G726 audio decoders behind one object whose type is fixed at
 * construction. The constructor runs the matching native initializer and records whether it
 * succeeded. Each later call dispatches on that type and returns 0 or null when initialization
 * failed or the type matches no code. The native library loads when the class is initialized.
 */
package com.sdk.mediacodec;

public class AudioCodec {
	private boolean 	initialized = false;
	private int 		audioType = 0;
	public static int 	typeAdpcm = 1;
	public static int 	typeG711 = 0;
	public static int 	typeG726 = 2;

	/**
	 * An iType that matches none of the type codes leaves initialized false.
	 */
	public AudioCodec(int iType) {
		boolean in = false;
		audioType = iType;
		if(typeG711 == audioType)
			in = G711_Initialize();
		else if(typeAdpcm == audioType)
			in =  ADPCM_Initialize();
		else if(typeG726 == audioType)
			in =  G726_Initialize();
		initialized = in;
	}

	public int getDecodeLength() {
		if(!initialized)
			return 0;
		else if(typeG711 == audioType)
			return G711_GetDecodeLength();
		else if(typeAdpcm == audioType)
			return ADPCM_GetDecodeLength();
		else if(typeG726 == audioType)
			return G726_GetDecodeLength();
		return 0;
	}

	public byte[] decodeOneAudio(byte[] pData, int nDataLen, int nSampleRate) {
		if(!initialized)
			return null;
		else if(typeG711 == audioType)
			return G711_DecodeOneAudio(pData, nDataLen, nSampleRate);
		else if(typeAdpcm == audioType)
			return ADPCM_DecodeOneAudio(pData, nDataLen);
		else if(typeG726 == audioType)
			return G726_DecodeOneAudio(pData, nDataLen);
		return null;
	}

	/**
	 * Only the G711 type has this path; every other type gets null.
	 */
	public byte[] decodeDvr4OneAudio(byte[] pData, int nDataLen, int nSampleRate) {
		if(!initialized)
			return null;
		else if(typeG711 == audioType)
			return G711_DVR4DecodeOneAudio(pData, nDataLen, nSampleRate);
		else
			return null;
	}


	private native static boolean G711_Initialize();
	private native static byte[] G711_DecodeOneAudio(byte[] pData, int decodeLen, int nSampleRate);
	private native static int G711_GetDecodeLength();
	private native static byte[] G711_DVR4DecodeOneAudio(byte[] pData, int decodeLen, int nSampleRate);

	private native static boolean ADPCM_Initialize();
	/**
	 * The ADPCM and G726 decoders take no sample rate, so decodeOneAudio drops nSampleRate for
	 * them.
	 */
	private native static byte[] ADPCM_DecodeOneAudio(byte[] pData, int nDataLen);
	private native static int ADPCM_GetDecodeLength();

	private native static boolean G726_Initialize();
	private native static byte[] G726_DecodeOneAudio(byte[] pData, int nDataLen);
	private native static int G726_GetDecodeLength();

	static{
		System.loadLibrary("AudioCodec");
	}
}
