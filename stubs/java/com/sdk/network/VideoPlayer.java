package com.sdk.network;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;

/**
 * Stand-in for the camera maker's video renderer (a native-decoder view, not available). It
 * decodes nothing: it shows the channel it plays and the number of video frames received, or the
 * offline text while permission is denied.
 */
public class VideoPlayer extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String offlineText = "";
	private volatile long liveHandle = -1;
	private int channelId = -1;
	private int encodeType = -1;
	private boolean permissionDenied;
	private volatile boolean started;
	private volatile int frames;
	private volatile int audioFrames;
	private volatile long lastTimestamp;
	private RecorderListener callback;
	private boolean dropState;
	private boolean printLog;
	private boolean hardware;
	private boolean audioClosed;
	private float[] matrix;

	private VideoPlayer(Context context) {
		super(context);
		setBackgroundColor(Color.BLACK);
		paint.setColor(Color.WHITE);
	}

	public static VideoPlayer create(Context context) {
		return new VideoPlayer(context);
	}

	public void setCallback(RecorderListener callback) {
		this.callback = callback;
	}

	// true: frames before the stream's first key frame are dropped, as a decoder cannot use them
	public void setDropState(boolean drop) {
		dropState = drop;
	}

	public void setPrintLog(boolean print) {
		printLog = print;
	}

	public void setMediaCodecType(boolean hardware) {
		this.hardware = hardware;
	}

	public void init(String offlineText, int displayWidth, int displayHeight) {
		this.offlineText = offlineText;
		paint.setTextSize(Math.max(displayWidth, 320) / 24f);
	}

	public long getLiveHandle() {
		return liveHandle;
	}

	public void setLiveHandle(long handle) {
		liveHandle = handle;
	}

	public int getChannelId() {
		return channelId;
	}

	public void setChannelID(int channel) {
		channelId = channel;
		postInvalidate();
	}

	public void start3() {
		frames = 0;
		audioFrames = 0;
		audioClosed = false;
		started = true;
	}

	public void setEncodeType(long handle, int type) {
		if (handle == liveHandle) {
			encodeType = type;
		}
	}

	public void setPermissionDenied(boolean denied) {
		permissionDenied = denied;
		postInvalidate();
	}

	// called on the SDK thread
	public void pushFrame(AudioPacket frame) {
		if (started && (frames > 0 || frame.keyFrame || !dropState)) {
			frames++;
			lastTimestamp = frame.timestamp;
			if (printLog) {
				Log.d("VideoPlayer", "channel " + channelId + " frame " + frames + " at " + frame.timestamp
						+ " encode type " + encodeType + (hardware ? " (MediaCodec)" : ""));
			}
			if (callback != null) {
				callback.onFrame(true, frame.timestamp, channelId);
			}
			postInvalidate();
		}
	}

	// called on the SDK thread; audio is counted, not played
	public void decodePacket(AudioPacket packet) {
		if (started && !audioClosed) {
			audioFrames++;
		}
	}

	public boolean getDecodeState() {
		return started && frames > 0;
	}

	// timestamp (ms) of the last frame shown
	public long getDecodeTime() {
		return lastTimestamp;
	}

	public void setMatrix(float[] matrix) {
		this.matrix = matrix;
	}

	public void closeAudio() {
		audioClosed = true;
	}

	// nothing is recorded, so stopping only reports the end
	public void stopRecord() {
		if (callback != null) {
			callback.onFinished();
		}
	}

	public void stop() {
		started = false;
	}

	public void resetView() {
		frames = 0;
		postInvalidate();
	}

	public void disableTouch() {
		setOnTouchListener(null);
	}

	// the text the player shows, line by line
	@Override
	public CharSequence getContentDescription() {
		if (permissionDenied) {
			return offlineText;
		}
		return "Channel " + (channelId + 1) + "\nFrames " + frames + (audioFrames > 0 ? "\nAudio " + audioFrames : "");
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float y = getHeight() / 2f;
		for (String line : getContentDescription().toString().split("\n")) {
			canvas.drawText(line, 20, y, paint);
			y += paint.getTextSize() * 1.5f;
		}
	}
}
