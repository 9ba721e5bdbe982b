/*
 * Writes frames to an AVI file through native functions in the Recorder library, which is loaded
 * when the class is initialised. writeFrame serialises writes from all instances on the static
 * Lock and always returns true.
 */
package com.sdk.network;

public class RecorderInterface
{
	private long AviHandle ;

	public static Object Lock = new Object();

	private static native int writeAviFile(long AviHandle,byte[] Data, int Length,int FrameNo,long timestamp);
	private static native int closeWriteAviFile(long AviHandle);

	static
	{
		System.loadLibrary("Recorder");
	}
	public RecorderInterface()
	{
	}
	
	public void closeAviFile()
	{
		closeWriteAviFile(AviHandle);
	}

	public boolean writeFrame(byte[] frame, int length, int frameNo, long timestamp)
	{
        synchronized (Lock)
        {
	    	writeAviFile(AviHandle,frame,length,frameNo,timestamp);
	    	
        }
    	return true;
	}
}
