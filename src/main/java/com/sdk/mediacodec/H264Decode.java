/*
 * Drives a native video decoder and renderer through one native handle. initialize or initGraphics
 * obtains the handle. Decode, draw, render-mode and fisheye calls pass it to native code, and
 * destroy frees it. Without forceSoft, initialize first asks Android's MediaCodecList for a
 * decoder of the stream's MIME type and size, and hands the answer to native Initialize as its
 * hwaccel flag.
 */
package com.sdk.mediacodec;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.Log;
import android.util.Range;

/**
 * Java front for one native decoder and renderer. handle holds the native state and is 0 until
 * Initialize or InitGraphics returns one, and again after destroy.
 */
public class H264Decode {
	/**
	 * Guards handle only in initialize and destroy; the other methods read handle without taking
	 * it.
	 */
	private final Object lock = new Object();
	private long handle = 0;
	private static final String TAG  = H264Decode.class.getSimpleName();

	/**
	 * 获取渲染宽度
     */
	public int getTextureWidth(){
		// This is a static native call with no handle, so its result does not depend on which
		// instance is asked.
		return GetTextureWidth();
	}

	/**
	 * 修改拖动方向
     */
	public int moveSurface(final float dx, final float dy, final float inertia){
		return SurfaceMove(handle, dx, dy, inertia);
	}
	/**
	 * 应用渲染模式
	 */
	public int applyRenderMode(int renderType) {
		return setRenderMode(handle, renderType);
	}

	/**
	 * 旋转
	 */
	public int rotateFishEye(final int mode, final float vel) {
		return FishEyeRotate(handle, mode, vel);
	}

	/**
	 * 移动
	 */
	public int moveFishEye(final int mode, final float x, final float y){
		return FishEyeMove(handle, mode, x, y);
	}

	public int initGraphics(int width, int height){
		// The current handle goes in and the returned one replaces it, outside lock. The method
		// returns 0 whatever the native call produced.
		handle = InitGraphics(handle, width, height);
		return 0;
	}

	/**
	 *
	 * @param streamType {@code H264Decode}.ENCODE_TYPE_H264,{@code H264Decode}.ENCODE_TYPE_H265.
	 * @param width  视频原宽度
	 * @param height 视频原高度
	 * @param forceSoft 不检查,是否强制使用软解.
	 * @return 0表示失败， 1表示成功
	 */
	public int initialize(int streamType, int width, int height, Context ctx,boolean forceSoft) {
		// Passes the current handle, which may still hold native state from an earlier call.
		synchronized (lock) {
			// forceSoft skips the MediaCodec probe and sends hwaccel as false.
			if (forceSoft) {
				handle = Initialize(handle, streamType, width, height,false);
			} else {
				boolean mcSupport = checkMediaCodecSupport(streamType, width, height);
				Log.d(TAG, "checkMediaCodecSupport : " + mcSupport);
				handle = Initialize(handle, streamType, width, height, mcSupport);
			}
		}
		// Success is judged only by whether Initialize returned a nonzero handle.
		if (handle == 0) {
			return 0;
		}
		return 1;
	}


	/*
    *   fullScreen = 0/1
    *
    * **/
	public int onDrawFrame(boolean bridge) {
		// bridge is passed as the native fullScreen argument.
		return OnDrawFrame(handle, bridge);
	}

	public int decodeFrame(byte[] pBuffer, int nBufferSize, int nWidth, int nHeight, String pInfo, boolean bWaitIFrame, long nStampHigh, long nStampLow) {
		// bWaitIFrame is passed as the native sync argument, and both timestamp halves travel
		// unchanged.
		return DecodeOneFrame(handle, pBuffer, nBufferSize, nWidth, nHeight, pInfo,bWaitIFrame, nStampHigh, nStampLow);
	}

	/**
	 * 常用于VR360全景功能
	 *
	 * @param mat4x4 4x4矩阵数组
	 */
	public int fishEyeVr(float[] mat4x4) {
		return FishEyeVR(handle, mat4x4);
	}

	public int scaleFishEye(int angle, float scaleVel) {
		return FishEyeScale(handle, angle, scaleVel);
	}

	public void destroy()
	{
		synchronized (lock) {
			// Both steps run under lock, so initialize cannot replace handle between freeing it
			// and clearing it.
			Destroy(handle);
			handle = 0;
		}
	}


	public boolean needRender() {
		return isNeedRender(handle);
	}
	/**
	 * 返回原始帧大小
	 */
	public int getDecodeFrameSize() {
		return getDecodeFrameSize(handle);
	}

	/**
	 * Walks every codec, skips encoders, and returns the first decoder whose supported types match
	 * mime ignoring case, or null when none does. For example, for "video/avc" the earliest listed
	 * matching decoder wins, even if a later one accepts larger sizes.
	 */
	private static MediaCodecInfo findDecoderForType(final String mime) {
		final int numCodecs = MediaCodecList.getCodecCount();
		MediaCodecInfo codecInfo;

		for (int i = 0; i < numCodecs; i++) {
			codecInfo = MediaCodecList.getCodecInfoAt(i);
			if (codecInfo.isEncoder()) {
				continue;    // skip encoder
			}
			final String[] types = codecInfo.getSupportedTypes();
			for (int j = 0, n = types.length; j < n; j++) {
				if (types[j].equalsIgnoreCase(mime)) {
					return codecInfo;    // Return the first matching element
				}
			}
		}
		return null;
	}


	/**
	 * Returns false for a zero dimension, for a stream type other than the two constants, below
	 * API level LOLLIPOP, or when no decoder is found. Otherwise it asks the first matching
	 * decoder about width×height.
	 */
	private boolean checkMediaCodecSupport(int streamType, int width, int height) {
		if (width == 0 || height == 0) {
			return false;
		}

		if (streamType != H264Decode.ENCODE_TYPE_H264 && streamType != H264Decode.ENCODE_TYPE_H265) {
			return false;
		}

		String mime = streamType == H264Decode.ENCODE_TYPE_H264 ? "video/avc" : "video/hevc";
		MediaCodecInfo info = findDecoderForType(mime);


		boolean isSup = false;
		final int apilevel = android.os.Build.VERSION.SDK_INT;
		if (apilevel >= android.os.Build.VERSION_CODES.LOLLIPOP && info != null) {

			MediaCodecInfo.CodecCapabilities codecCapabilities = info.getCapabilitiesForType(mime);
			if (codecCapabilities == null) {
				return false;
			}
			MediaCodecInfo.VideoCapabilities videoCaps = codecCapabilities.getVideoCapabilities();
			if (videoCaps == null) {
				return false;
			}

			// isSizeSupported judges the width and height as a pair. When it says no, the fallback
			// accepts the size if each dimension lies in its own supported range. For example,
			// ranges containing 1920 and 1080 pass even if that exact pair was rejected.
			isSup = videoCaps.isSizeSupported(width, height);
			Log.d(TAG, "media codec " + info.getName() + (isSup ? "support" : " not support") + width + "*" + height);

			if (!isSup) {
				Range<Integer> widthRange = videoCaps.getSupportedWidths();
				Range<Integer> heightRange = videoCaps.getSupportedHeights();
				// Because margin is 0, the range checks use the exact width and height.
				int margin = 0;
				boolean isWidthSup = widthRange.contains(width + margin);
				boolean isHeightSup = heightRange.contains(height + margin);
				isSup = isSup || (isWidthSup && isHeightSup);
			}

		}

		return isSup;
	}



	/**
	 * Stream type codes for initialize. Any other value makes checkMediaCodecSupport return false,
	 * so hwaccel is sent as false.
	 */
	public static final int ENCODE_TYPE_H264 = 0;// decode h.264
	public static final int ENCODE_TYPE_H265 = 1;// decode h.265


	/**
	 * initialize treats a 0 result from this call as failure.
	 */
	private static native long Initialize(long handle,int streamType, int width, int height, boolean hwaccel);

	private static native int OnDrawFrame(long handle, boolean fullScreen);

	private static native int getDecodeFrameSize(long handle);

	private static native int DecodeOneFrame(long handle, byte[] pBuffer, int nBufferSize, int nWidth, int nHeight, String pInfo, boolean sync,long nStampHigh, long nStampLow);

	private static native int setRenderMode(long handle,int mode);

	private static native boolean isNeedRender(long handle);

	private static native void Destroy(long handle);

	private static native int SurfaceMove(long handle, float dx, float dy, float inertia);
	
	private static native int FishEyeVR(long handle, float[] mat4x4);
	
	private static native int FishEyeRotate(long handle, int angleType, float changeAngle);

	private static native int FishEyeMove(long handle, int angleType, float x, float y);

	private static native int FishEyeScale(long handle, int angleType, float scaleVel);

	private static native int GetTextureWidth();

	private static native long InitGraphics(long handle, int width, int height);

	static {
		// Runs when the class initializes, before any native method here can be called.
		System.loadLibrary("H264Decode");
	}
}
