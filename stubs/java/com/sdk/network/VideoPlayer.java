package com.sdk.network;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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
	private RecorderListener callback;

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

	public void setDropState(boolean drop) {
	}

	public void setPrintLog(boolean print) {
	}

	public void setMediaCodecType(boolean hardware) {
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
		if (started) {
			frames++;
			postInvalidate();
		}
	}

	public void decodePacket(AudioPacket packet) {
	}

	public boolean getDecodeState() {
		return started && frames > 0;
	}

	public long getDecodeTime() {
		return 0;
	}

	public void setMatrix(float[] matrix) {
	}

	public void closeAudio() {
	}

	public void stopRecord() {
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

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float y = getHeight() / 2f;
		if (permissionDenied) {
			canvas.drawText(offlineText, 20, y, paint);
		} else {
			canvas.drawText("Channel " + (channelId + 1), 20, y, paint);
			canvas.drawText("Frames " + frames, 20, y + paint.getTextSize() * 1.5f, paint);
		}
	}
}
