/*
 * Callbacks for per-frame data, a success-and-id result, and completion.
 */
package com.sdk.network;

public interface RecorderListener
{
	void onFrame(boolean isKeyFrame, long timestamp, int length);	// for data frame
	void onResult(boolean success, String id);
	void onFinished();
}
