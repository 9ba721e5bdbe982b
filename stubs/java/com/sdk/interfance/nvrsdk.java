package com.sdk.interfance;

import android.content.Context;

import com.sdk.network.ByteConverter;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Stand-in for the camera maker's NVR SDK (native library, not available): a simulated NVR with
 * no network. Its channels, name and frames come from the settings below. Each live stream runs
 * its own thread that sends the format head and then one frame per 1/frameRate s to the listener
 * (arguments as StreamListener names them); setOnline sends ExceptionCallback with ip 0 (no
 * network) and the login port.
 */
public class nvrsdk {

	// settings of the simulated NVR
	public static int channels = 4;
	public static String deviceName = "NVR";
	public static int frameRate = 10;
	public static int frameWidth = 352;
	public static int frameHeight = 288;
	public static int frameBytes = 1024;
	public static int keyFrameInterval = 10;
	public static int encodeType = 0; // 0 = H.264

	private static nvrsdk instance;

	private final HashMap<Long, Thread> streams = new HashMap<Long, Thread>();
	private final HashSet<Integer> logins = new HashSet<Integer>();
	private volatile StreamListener listener;
	private volatile boolean online = true;
	private int lastError;
	private int loginHandle;
	private int port;
	private long nextLiveHandle = 1;
	private int id;

	public static synchronized nvrsdk getInstance(Context context) {
		if (instance == null) {
			instance = new nvrsdk();
		}
		return instance;
	}

	/**
	 * Logs in to the device with this serial; the login handle is written into outHandle and the
	 * DeviceInfo bytes are returned.
	 */
	public synchronized byte[] LoginEx(String host, int port, String user, String password, int loginMode,
			String serial, Integer outHandle) {
		this.port = port;
		loginHandle++;
		try {
			Field value = Integer.class.getDeclaredField("value");
			value.setAccessible(true);
			value.setInt(outHandle, loginHandle);
		} catch (Exception e) {
			// the platform does not allow it: the caller keeps -1
		}
		logins.add(loginHandle);
		lastError = 0;
		byte[] info = new byte[DeviceInfo.GetStructSize()];
		ByteConverter.writeInt(1, info, 0);
		ByteConverter.writeInt(channels, info, 4);
		ByteConverter.writeInt(channels, info, 8);
		ByteConverter.writeInt(20240101, info, 12);
		ByteConverter.writeInt(120000, info, 16);
		byte[] name = (deviceName + " " + serial).getBytes();
		System.arraycopy(name, 0, info, 20, Math.min(name.length, 63));
		return info;
	}

	public int GetLastError() {
		return lastError;
	}

	public void SetCallback(StreamListener listener) {
		this.listener = listener;
	}

	public void SetID(int id) {
		this.id = id;
	}

	public FisheyeInfo[] supportFishEye(int login, int count) {
		FisheyeInfo[] infos = new FisheyeInfo[count];
		for (int i = 0; i < count; i++) {
			infos[i] = new FisheyeInfo();
			infos[i].channel = i;
		}
		return infos;
	}

	public synchronized void Logout(int login) {
		logins.remove(login);
	}

	/**
	 * Starts a stream of the channel and returns its handle, or -1 for a channel the NVR lacks or a
	 * handle that is not logged in.
	 */
	public synchronized long LivePlay(int login, final int channel, int streamType) {
		if (!logins.contains(login) || channel < 0 || channel >= channels) {
			lastError = 2;
			return -1;
		}
		final long handle = nextLiveHandle++;
		Thread thread = new Thread("nvrsdk live " + handle) {
			@Override
			public void run() {
				long period = 1000 / Math.max(1, frameRate);
				byte[] frame = new byte[frameBytes];
				for (int n = 0; !isInterrupted(); n++) {
					StreamListener l = listener;
					if (l != null && online) {
						if (n == 0) {
							l.onVideoDataFormatHead(handle, channel);
						}
						boolean key = n % keyFrameInterval == 0;
						ByteConverter.writeInt(key ? 0x65010000 : 0x41010000, frame, 0);
						ByteConverter.writeInt(n, frame, 4);
						l.onVideoData(handle, channel, frame, frame.length, n * period * 1000, key,
								frameWidth, frameHeight, frameRate, key ? 1 : 0, encodeType);
					}
					try {
						Thread.sleep(period);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		streams.put(handle, thread);
		thread.start();
		return handle;
	}

	public synchronized void StopLivePlay(long handle) {
		Thread thread = streams.remove(handle);
		if (thread != null) {
			thread.interrupt();
		}
	}

	/**
	 * Takes the device offline (type 0) or back online (type 1); streams send no frames while
	 * offline.
	 */
	public void setOnline(boolean online) {
		this.online = online;
		StreamListener l = listener;
		if (l != null) {
			l.ExceptionCallback(online ? 1 : 0, 0, port);
		}
	}

	public boolean PTZControlOther(int login, int channel, int command, int speed) {
		return channel >= 0 && channel < channels;
	}

	public boolean PTZPresetOther(int login, int channel, int command, int preset) {
		return channel >= 0 && channel < channels;
	}

	public synchronized boolean PTZCruise(long liveHandle, int command, int value) {
		return streams.containsKey(liveHandle);
	}

	public boolean SetDVRConfigSubStreamEncodeInfo(int login, int channel, byte[] item) {
		return channel >= 0 && channel < channels && item != null;
	}

	public synchronized void Cleanup() {
		for (Thread thread : streams.values()) {
			thread.interrupt();
		}
		streams.clear();
		listener = null;
	}
}
