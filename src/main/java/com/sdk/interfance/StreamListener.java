package com.sdk.interfance;

import com.sdk.interfance.alarm.AvdAlarm;
import com.sdk.interfance.alarm.FaceMatchAlarm;
import com.sdk.interfance.alarm.FaceMatchIpcAlarm;
import com.sdk.interfance.alarm.VfdAlarm;

/**
 * Callbacks for a play session. liveHandle matches the value returned by play, and chlNodeID lets
 * a listener drop data that belongs to another channel.
 */
public interface StreamListener {
	/**
	 * 视频回调
	 */
	public void onVideoData(long liveHandle, int chlNodeID, byte[] pByBuf, int dwBufLen,
							long ulTimeStamp, boolean bIsKeyFrame, int nVideoWidth, int nVideoHeight,
							int nFrameRate, int FrameType, int mEncodeType);

	/**
	 * 音频回调
	 * @param liveHandle 对应play返回值
	 * @param chlNodeID 防止不匹配传进
	 */
	public void onAudioData(long liveHandle, int chlNodeID, byte[] pByBuf, int dwBufLen,
							long ulTimeStamp, int nSampling, int nAudioBitCnt, int dwChannels,
							int mEncodeType);
	/**
	 * 当次网络波动或设备断连后返回
	 * @param type 异常类型 0 - 网络异常，1 - 异常解除
	 * @param ip ip
	 * @param port 端口
	 */
	public void ExceptionCallback(int type, int ip, int port);

	/**
	 * 视频头回调
	 * @param liveHandle 对应play返回值
	 * @param chlNodeID 防止不匹配传进
	 */
	public void onVideoDataFormatHead(long liveHandle, int chlNodeID);

	/**
	 * 对讲音频回调
	 * @param chlNodeID 通道ID
	 * @param dwBufLen 长度
	 * @param pByBuf 内容
	 *
	 */
	public void onTalkData(int chlNodeID, int dwBufLen, byte[] pByBuf);

	/**
	 * 区域入侵报警回调
	 */
	public void onAlarmTypeVFD(VfdAlarm vfdAlarm);

	/**
	 * 遮挡报警回调
	 */
	public void onAlarmTypeAVD(AvdAlarm avdAlarm);

	/**
	 * 人脸抓拍报警
	 */
	public void onAlarmTypeFaceMatch(FaceMatchAlarm faceMatchAlarm);

	/**
	 * 人脸抓拍报警(IPC)
	 */
	public void onAlarmTypeFaceMatchForIPC(FaceMatchIpcAlarm faceMatchAlarm);

	/**
	 * Takes no handle or channel, so this call alone cannot say which playback ended.
	 */
	public void onPlaybackEnd();

}
