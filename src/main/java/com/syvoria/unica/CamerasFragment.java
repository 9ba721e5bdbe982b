/*
 * Shows three camera entries, each of which logs in to the same NVR host through the SDK with a
 * different camera serial. onCreateView sets the connection settings, wires the buttons and calls
 * initSdk, which publishes a fresh SDK instance and holds a Wi-Fi multicast lock until onDestroy.
 * A click shows progress, then connectCamera logs in on a worker thread, records session handles
 * and device info in AppController, and goes back to the UI thread to hide progress and either
 * show an error toast or navigate to CAMERA_LIVE with the camera index.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.sdk.interfance.DeviceInfo;
import com.sdk.interfance.nvrsdk;
import com.syvoria.mysentinel.R;

import java.io.IOException;

/**
 * Lets the user pick one of the cameras and logs in to it through the NVR SDK
 */

public class CamerasFragment extends android.support.v4.app.Fragment {

	/**
	 * Set only in onAttach when the context is an Activity; every click handler and every result
	 * path in connectCamera calls through it.
	 */
	private OnManageListener listener;
	private String username;// the user's account
	private String password;// the user's password
	private String host;// the device's host
	private int port;

	/**
	 * Passed to LoginEx as the login mode; onCreateView sets it to 1 before any button can be
	 * clicked.
	 */
	private int loginMode = 0;
	/**
	 * The click handler writes this on the UI thread just before starting the login thread, which
	 * reads it in LoginEx, so the serial of the latest click is the one used.
	 */
	private String cameraSerial;
	private long[] lSessionId=new long[2];
	private nvrsdk sdk=null;
	/**
	 * Created and acquired once in initSdk and released in onDestroy.
	 */
	private WifiManager.MulticastLock multicastLock;
	
	public CamerasFragment() {
	}

	// Inflates the layout and wires the camera buttons
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	Bundle savedInstanceState) {
	View v = inflater.inflate(R.layout.cameras_fragment, container, false);
	
	TextView idCam1 = (TextView)v.findViewById(R.id.idCam1);
	// All three buttons share this host, port and account; they differ only in the serial and the
	// index they pass on.
	username = "admin";
	password = "PASSWORD_PLACEHOLDER";
	host = "provisionisr-nat.com";
	port = 80;
	loginMode = 1;

	sdk=AppController.getInstance().getNvrSdk();
	idCam1.setOnClickListener(new View.OnClickListener() {


		@Override
		public void onClick(View v) {
			// Progress is shown before the thread starts; each path in connectCamera ends by
			// calling hideProgress on the UI thread.
			listener.showProgress(getString(R.string.waitingConnection), 0, false, 0, 0);
			cameraSerial = "CAMERA_SERIAL_1";
			// The index 0, 1 or 2 becomes camId and is handed to navigate after a successful
			// login.
			connectCamera(0);
		}

	});

	TextView idCam2 = (TextView)v.findViewById(R.id.idCam2);
	idCam2.setOnClickListener(new View.OnClickListener() {


		@Override
		public void onClick(View v) {
			listener.showProgress(getString(R.string.waitingConnection), 0, false, 0, 0);
			cameraSerial = "CAMERA_SERIAL_2";
			connectCamera(1);
		}

	});

	TextView idCam3 = (TextView)v.findViewById(R.id.idCam3);
	idCam3.setOnClickListener(new View.OnClickListener() {


		@Override
		public void onClick(View v) {
			listener.showProgress(getString(R.string.waitingConnection), 0, false, 0, 0);
			cameraSerial = "CAMERA_SERIAL_3";
			connectCamera(2);
		}

	});

	// Clears both the field and AppController's shared instance so that initSdk fetches one from
	// nvrsdk.getInstance and publishes it again; the click handlers read the field only when they
	// run, so they see the new instance.
	sdk=null;AppController.getInstance().setNvrSdk(null);
	initSdk();

    return v;
	}

	// Attach: the hosting activity must implement OnManageListener
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Activity act = null;
		if (context instanceof Activity) {
			act = (Activity) context;
			try {
				listener = (OnManageListener) act;
			} catch (ClassCastException e) {
				throw new ClassCastException(act.toString()
						+ " must implement OnManageListener");
			}
		}
	}

	/**
	 * This is a callback to the activities that's implement this interface and
	 * that contains this fragment.
	 */
	public interface OnManageListener {
		public void showProgress(String msgText, int progStyle, boolean indet, int progressType, int value);

		public void hideProgress();

		public void navigate(AppEnums.Screen destination, int camId);
	}

    /**
     * Because of the null check, repeated calls acquire the lock only once, which keeps the single
     * release in onDestroy balanced.
     */
    public void initSdk() {
        sdk = nvrsdk.getInstance(getActivity());
		AppController.getInstance().setNvrSdk(sdk);
        WifiManager wifi = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // One lock for this screen, held until it is destroyed.
        if (multicastLock == null) {
            multicastLock = wifi.createMulticastLock("multicast.test");
            multicastLock.acquire();
        }
    }

    @Override
    public void onDestroy() {
        // The lock is null when initSdk never ran, so there is nothing to release.
        if (multicastLock != null)
            multicastLock.release();
        super.onDestroy();
    }
    
    /**
     * Runs the SDK login on a new thread; all toast, progress and navigation work is posted back
     * with runOnUiThread.
     */
    private void connectCamera(final int camId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                lSessionId[0] = -1;
                // With no SDK instance, the branch at the end hides progress and shows a denial
                // toast instead of logging in.
                if (sdk != null) {
					// log in to the device
					Integer integer = new Integer(-1);
					byte[] info = sdk.LoginEx(host, port, username, password, loginMode,
							cameraSerial, integer);

					if( info !=null)
					{
						// There are two session slots: the first success fills the primary handle
						// and device id, a later success fills the second handle and token, and
						// once both are set nothing more is recorded; for example, three logins
						// from a fresh state fill slot one, then slot two, then neither.
						if(AppController.getInstance().getSessionHandle() == -1){
							AppController.getInstance().setSessionHandle(integer.intValue());
							AppController.getInstance().setDeviceId(host);
						}
						else if(AppController.getInstance().getSecondSessionHandle() == -1){
							AppController.getInstance().setSecondSessionHandle(integer.intValue());
							AppController.getInstance().setSessionToken(host);
						}
					}

                    if (info == null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								listener.hideProgress();
								long errorCode  =  0;
								if (sdk != null)
									errorCode = sdk.GetLastError();
								else  errorCode   =  0  ;
								Toast mytoast = null;
								// Error 91 gets its own message; any other code, including 0 when
								// no SDK is present, is shown as the generic text with the number.
								if( errorCode  ==   91  ){
									mytoast = Toast.makeText(getActivity(), "error code 0x00000001", Toast.LENGTH_SHORT);
								}else {
									mytoast = Toast.makeText(getActivity(), "login fail,errorcode = " + errorCode, Toast.LENGTH_SHORT);
								}
								mytoast.show();
							}
						});
					} else {
						try {
							// Parses the returned bytes from offset 0; if parsing throws
							// IOException, the catch only hides progress, with no toast and no
							// navigation.
							final DeviceInfo deviceinfo = DeviceInfo.deserialize(info, 0);
							String name_utf8 = new String(deviceinfo.firmwareVersionEx);

							Log.d("Syvoria", "----deviceinfo.deviceType = " + deviceinfo.deviceType
									+ ",deviceinfo.netVideoInputNum = " + deviceinfo.netVideoInputNum
									+ ",deviceinfo.videoInputNum = " + deviceinfo.videoInputNum
									+ ",data.length = " + info.length
									+ ",deviceinfo.buildDate = " + deviceinfo.buildDate
									+ ",deviceinfo.buildTime = " + deviceinfo.buildTime);
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (AppController.getInstance() == null)
										return;
									// The first device info with a nonzero input count goes to
									// flag A along with the DeviceInfo; later ones fill flag B if
									// it is still 0. For example, 4 then 8 inputs give A=4 and
									// B=8, while a device reporting 0 leaves A at 0, so the next
									// login lands in A again.
									if (AppController.getInstance().getLoginFlagA() == 0) {
										AppController.getInstance().setLoginFlagA(deviceinfo.videoInputNum);
										AppController.getInstance().setDeviceInfo(deviceinfo);
									} else {
										if (AppController.getInstance().getLoginFlagB() == 0)
											AppController.getInstance().setLoginFlagB(deviceinfo.videoInputNum);
									}
									listener.hideProgress();

									// Runs only after parsing succeeded, passing the index chosen
									// by the clicked button.
									listener.navigate(AppEnums.Screen.CAMERA_LIVE, camId);
								}
							});
						} catch (IOException e) {
							e.printStackTrace();
							getActivity().runOnUiThread(new Runnable() {
								public void run() { listener.hideProgress(); }
							});
						}
                    }
                } else
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							listener.hideProgress();
							Toast.makeText(getActivity(), "Perimission denied", Toast.LENGTH_SHORT).show();
						}
					});
            }
        }).start();
    }



    // Marks this screen as the current one
    @Override
    public void onResume() {
        super.onResume();
        // Written on each resume, so the shared field tracks the screen most recently brought to
        // the front.
        ConnectionTaskFragment.currentListType = AppEnums.Screen.CAMERAS;
    }
}
