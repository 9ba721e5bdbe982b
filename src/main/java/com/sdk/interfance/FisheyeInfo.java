package com.sdk.interfance;

/**
 * Whether one channel's camera has a fisheye lens.
 */
public class FisheyeInfo {
	public int channel;
	public boolean supportFisheye;
}
