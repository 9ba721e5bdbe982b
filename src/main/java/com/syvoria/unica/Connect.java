package com.syvoria.unica;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.NetworkOnMainThreadException;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Toast;

import com.syvoria.common.ResourceLookup;
import com.syvoria.message.SensaleListResult;
import com.syvoria.message.SensaleRequest;
import com.syvoria.mysentinel.R;
import com.syvoria.unica.AnomaliesFragment.AnomaliesAdapter;
import com.syvoria.unica.PanelState.AreaAccessState;
import com.syvoria.unica.PanelState.AreaArmedZones;
import com.syvoria.unica.PanelState.AreaStatus;
import com.syvoria.unica.PanelState.AssistanceIcon;
import com.syvoria.unica.PanelState.BatteryLevel;
import com.syvoria.unica.PanelState.CameraStatus;
import com.syvoria.unica.PanelState.ConnectionIcon;
import com.syvoria.unica.PanelState.DisabledDevicesIcon;
import com.syvoria.unica.PanelState.ExcludedZonesIcon;
import com.syvoria.unica.PanelState.GsmIcon;
import com.syvoria.unica.PanelState.MaintenanceIcon;
import com.syvoria.unica.PanelState.MemoryAlarmIcon;
import com.syvoria.unica.PanelState.MessagesIcon;
import com.syvoria.unica.PanelState.PowerState;
import com.syvoria.unica.PanelState.ZoneAccess;
import com.syvoria.unica.PanelState.ZoneActive;
import com.syvoria.unica.PanelState.ZoneEnable;
import com.syvoria.unica.PanelState.ZoneLevel;
import com.syvoria.unica.AppEnums.ConnectionMode;
import com.syvoria.unica.AppEnums.ConnectionState;
import com.syvoria.unica.AppEnums.ResultCode;
import com.syvoria.unica.AppEnums.Screen;
import com.syvoria.util.Constants;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * One instance holds the socket and its two data streams, the identity and credential fields next
 * to the native method declarations, and a handler for posted work; it is reached both directly
 * and through the static ConnectionTaskFragment.connection.
 */
public class Connect {

    static { System.loadLibrary("unica"); }

    /**
     * Used for shared preferences, resources, package name and toasts; attach replaces it together
     * with activity.
     */
    private Context context;
    private MainActivity activity;
    /**
     * Assigned by jConnect or connectSsl and closed by jDisconnect or by ConnectThread's finally
     * block.
     */
    private Socket socket;
    /**
     * A Handler made with no looper argument binds to the looper of the thread that creates it, so
     * every Runnable posted here runs on that thread.
     */
    public Handler handler = new Handler();
    /**
     * The framed JSON paths first read through a plain DataInputStream; the raw device stream is
     * read through a QueuedInputStream wrapper, set either by jConnect or after a successful
     * welcome in handleResponse.
     */
    private DataInputStream inputStream;
    private DataOutputStream outputStream;

    public int     Code;
	public String  Ip;
	public int     port;
	public String  User;
	public String  Passwd;
	/**
	 * 12-character client identifier built in the constructor; showUsPw accepts decrypted data
	 * only when its token equals this value.
	 */
	public String  Mac;
	/**
	 * Stays empty until showUsPw gets a negative index with a matching token, and is reset to
	 * empty on a mismatch.
	 */
	public String  Pin;
	public int     TokMode;
	public int     Luser;
	public String  Tok;
	/**
	 * Direct buffers produced by jstrToC, which hold the ISO-8859-1 bytes of the matching string
	 * fields.
	 */
	public ByteBuffer UserBB;
	public ByteBuffer PasswdBB;
	public ByteBuffer PinBB;
	/**
	 * Set when the constructor fails or when showUsPw sees a token mismatch, and cleared when a
	 * token matches.
	 */
	public boolean hasError;
	/**
	 * 0 means no error; jConnect clears it, jInternalRecv and jInternalSend store 161 or 113, and
	 * handleResponse stores 163 or resets it. Callers read it back through jGetError because these
	 * methods do not throw.
	 */
	public int lastError;
	/**
	 * Both start empty, and resetParams empties them again on the shared connection.
	 */
	public String  ReqValue;
	public String  ReqOrder;
	public int DeviceIndex;
	/**
	 * Nonzero while an image page is awaited; setImmagineDatiReady clears it, and a disconnect
	 * timeout clears it and shows a decode error on the photo screen.
	 */
	public int pendingPage;
	public String lastArmOrder, lastArmValue;
    /**
     * Set by timeoutTask; setEndData reads it to choose between navigating home and only
     * refreshing the home pager.
     */
    public boolean timedOut;
	/**
	 * Counts firings of timeoutTask since the last successful connect. While it is above 0, a
	 * successful connect shows the connected message and handleConnectError keeps the current
	 * selection.
	 */
	public int retryCount;
    public String FilePathImage;
    /**
     * Sent as auth3.sid, then replaced by the newSid of a cookie.json response.
     */
    public String sessionId;
    public String userId;
    public String sessionToken;
    /**
     * Selects the connect path in jConnect and decides whether handleResponse shows welcome errors
     * and switches the input stream.
     */
    public ConnectionMode deviceType;
    /**
     * Copied into the request that jConnect sends in the DEVICE_MVSNET path.
     */
    public String sensaleConnectTo;
    /**
     * True from RES_OK until the runnable posted by setEndData runs. Callbacks still write the
     * model in that window, but they skip screen refreshes, and setForzaIns does not navigate.
     */
    private boolean suspended;
    public String serverName;

    /*
    * JNI abstract prototypes
     */

    public native void Gm8Decrypt();

    /**
     * Implemented in the native library. handleResponse calls it on the shared connection for each
     * newly added tunnel device, after setting DeviceIndex, TokMode, User, Passwd, UserBB and
     * PasswdBB.
     */
    public native void Gm8Crypt();

    public native void stopThread();

    public native void intMain();

    public native void setLocUsrOnDemandSet();

    public native void setLocUsrRadiocomSet();

    public native void setLocUsrTagSet ();

    public native void setLocUsrTastDelete();

    public native void setLocUsrTastDefault();

    public native void requestImmImage2();

    public native void changeSmoke();

    public native void changeMotore() ;

    public native void setTagCancel();

    public native void setUsrRemAccDelete();

    public native void setUsrRemAccDefault();

    public native void setUsrTagCanc ();

    public native void setUsrTastDelete();

    public native void setUsrTastDefault();

    public native void usrAbilSet();

    public native void setUserNameInDevice();

    public native void setUserPwInDevice();

    public native void historyRequestNext();

    public native void historyRequest();

    public native void historyRequestImage();

    public native void historyRequestImageIndex();

    public native void setTestManut();

    public native void setTestSiren();

    public native void setTestSensorWalk();

    public native void reqAnnulla();

    public native void reqConn();

    public native void reqDisconn();

    public native void enableInput();

    public native void enableInputRf();

    public native void changeOutput();

    public native void changeEvProg();

    public native void setUsrTag();

    public native void setUsrRadiocomSet();

    public native void armArea();

    public native void cancMemArea();

    /**
     * Each run counts a retry, marks timedOut and asks the task fragment to connect again with
     * false. resConnected on RES_OK and setEndData remove it from the current handler, which drops
     * a pending run once the link is up or the data is complete.
     */
    final Runnable timeoutTask = new Runnable()
    {
        public void run()
        {
            retryCount++;
            timedOut = true;
            activity.taskFragment.connect(false);
        }
    };

    /*---------------------------------------------------*
	 *              Costruttore di Connect               *
	 *---------------------------------------------------*/
	Connect (Context c, MainActivity act) {
		// Only context and activity are set before the identifier lookup; if the lookup fails, the
		// return below leaves Pin, pendingPage and timedOut at their defaults.
		context = c;
		activity = act;
		hasError = false;
		ReqValue = "";
		ReqOrder = "";
        SharedPreferences sP = null;

        try {
            // The preferences file "device_data_" with no index holds app-wide flags; each
            // device's own file adds an index to that name.
            sP = context.getSharedPreferences("device_data_", 0);
            if (sP == null) {
                Toast.makeText(this.context, "Connect Error: Cannot get Shared Preferences", Toast.LENGTH_LONG).show();
                return;
            } else {

                // Builds whose fingerprint contains "generic" use a fixed identifier instead of
                // querying the device.
                if (Build.FINGERPRINT.contains("generic")){
                    Mac = "78A873417247"; // emulator
                } else {
                    // The source of the identifier depends on which flag key is present:
                    // mode_crypt_instance_id first, then mode_crypt_unique_id, otherwise the Wi-Fi
                    // MAC address.
                    if (sP.contains("mode_crypt_instance_id")) {
                        Mac = com.google.android.gms.iid.InstanceID.getInstance(context).getId();
                        // The id is cut to 12 characters and then left-padded with F. For example
                        // "abc123" formats to six spaces followed by "abc123", which becomes
                        // "FFFFFFabc123".
                        if (Mac.length() > 12)
                            Mac = Mac.substring(0, 12);
                        Mac = String.format("%12s", Mac).replace(' ', 'F');
                    } else if (sP.contains("mode_crypt_unique_id")) {
                        // Same 12-character cut and F padding as the instance-ID branch, applied
                        // to the client id from ResourceLookup.
                        Mac = ResourceLookup.getClientId(context);
                        if (Mac.length() > 12)
                            Mac = Mac.substring(0, 12);
                        Mac = String.format("%12s", Mac).replace(' ', 'F');
                    } else {
                        // Fallback to the Wi-Fi MAC with its colons removed, so
                        // "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff". If the manager, the info or
                        // the address is null, Mac stays null.
                        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        if (wifiManager != null) {
                            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                            if (wifiInfo != null) {
                                Mac = wifiInfo.getMacAddress();
                                if (Mac != null)
                                    Mac = Mac.replace(":", "");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from the lookups shows the noWiFi text followed by " 0", flags
            // hasError and finishes the activity.
            hasError = true;
            String errorMsg = act.getString(R.string.noWiFi);
            Toast.makeText(this.context, (errorMsg + " " + 0), Toast.LENGTH_LONG).show();
            activity.finish();
            return;
        }

		// Reached only when the identifier lookup completed without an exception.
		Pin = "";
		pendingPage = 0;
        timedOut = false;
	}

	/*---------------------------------------------------*
     *                     Attach                        *
     *---------------------------------------------------*/
    public void attach(Context c, MainActivity act) {
        // Rebinds to a recreated activity, and a new Handler is bound to the calling thread's
        // looper. Callbacks already queued on the old handler stay there, and later
        // removeCallbacks calls reach only the new one.
        handler = new Handler();
        context = c;
        activity = act;
    }

	/*---------------------------------------------------*
	 *             Apre una finestra di dialogo          *
	 *---------------------------------------------------*/
	public void showDialog(final MainActivity ca, int title) {

		// The listener does nothing; AlertDialog buttons dismiss the dialog on click, so this is a
		// plain notice with a single confirm button.
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            // do nothing
	        	return;
	        }
	    };

	    // The title is a string resource id, and the single button uses the confirm_action_yes
	    // text.
	    new AlertDialog.Builder(ca).setTitle(title)
	    	.setPositiveButton(ca.getString(R.string.confirm_action_yes), dialogClickListener)
	    	.show();
	}

    /*---------------------------------------------------*
	 *                     comando riuscito              *
	 *---------------------------------------------------*/
	public void comandoRiuscito(int result) {
		// The result code is ignored; the success text goes to showMessage with 4 as the second
		// argument, the same value errComandoFallito uses.
		Runnable r = new Runnable (){
			public void run()
			{
				activity.showMessage(activity.getString(R.string.util_command_success), 4);
			}
		};
		handler.post(r);
	}

	/*---------------------------------------------------*
	 *                     comando fallito               *
	 *---------------------------------------------------*/
	public void errComandoFallito(int result) {
		// The code is forwarded to onCommandResult and then appended to the failure text; result 7
		// shows "<fail text> (7)".
		Runnable r = new Runnable (){
			public void run()
			{
                if (activity != null) {
                    activity.onCommandResult(result);
                }
                activity.showMessage(activity.getString(R.string.util_command_fail) + " (" + result + ")", 4);
			}
		};
		handler.post(r);
	}

	/*----------------------------------------------------*
	 *                  ErrOutOfRange                     *
	 *----------------------------------------------------*/
	public void errOutOfRange() {
		// Each err* method posts its toast, so callers may be on a thread without a looper. The
		// text is resolved when the Runnable runs, using whichever activity is attached at that
		// moment.
		Runnable r = new Runnable (){
			public void run()
			{
				Toast.makeText(context, activity.getString(R.string.errOutOfRange), Toast.LENGTH_LONG).show();
			}
	    };
	   	handler.post(r);
	}

	/*----------------------------------------------------*
	 *                  ErrIllegalOperation               *
	 *----------------------------------------------------*/
	public void errIllegalOperation() {
		Runnable r = new Runnable (){
			public void run()
			{
				Toast.makeText(context, activity.getString(R.string.errIllegalOperation), Toast.LENGTH_LONG).show();
			}
	    };
	   	handler.post(r);
	}

	/*----------------------------------------------------*
	 *                  ErrAccessDenied                   *
	 *----------------------------------------------------*/
	public void errAccessDenied() {
		// Same posted-toast pattern as errOutOfRange, with the access-denied text.
		Runnable r = new Runnable (){
			public void run()
			{
				Toast.makeText(context, activity.getString(R.string.errAccessDenied), Toast.LENGTH_LONG).show();
			}
	    };
	   	handler.post(r);
	}

	/*----------------------------------------------------*
	 *                  ErrGeneric                        *
	 *----------------------------------------------------*/
	public void errGeneric() {
		Runnable r = new Runnable (){
			public void run()
			{
				Toast.makeText(context, activity.getString(R.string.errGeneric), Toast.LENGTH_LONG).show();
			}
	    };
	   	handler.post(r);
	}

	/*----------------------------------------------------*
	 *                  ErrAssignedEvent                  *
	 *----------------------------------------------------*/
	public void errAssignedEvent() {
		// Same posted-toast pattern, with the text for an already assigned event.
		Runnable r = new Runnable (){
			public void run()
			{
				Toast.makeText(context, activity.getString(R.string.errAssignedEvent), Toast.LENGTH_LONG).show();
			}
	    };
	   	handler.post(r);
	}

	/*---------------------------------------------------*
	 *                     resUsrNome                    *
	 *---------------------------------------------------*/
	public void resUsrNome(final String nome) {
		// The name is appended directly after the resource text with no separator.
		Runnable r = new Runnable (){
			public void run()
			{
				Toast.makeText(context, activity.getString(R.string.util_res_set_user) + nome, Toast.LENGTH_LONG).show();
			}
	    };
	    handler.post(r);	
	}

	/*---------------------------------------------------*
	 *                     resUsrPw                      *
	 *---------------------------------------------------*/
	public void resUsrPw() {
		// Posted, and shows only the fixed password-set text.
		Runnable r = new Runnable (){
			public void run()
			{
				Toast.makeText(context, activity.getString(R.string.util_res_set_pw_ok), Toast.LENGTH_LONG).show();
			}
	    };
	    handler.post(r);	
	}

	/*---------------------------------------------------*
	 *                     resetParams                   *
	 *---------------------------------------------------*/
	public void resetParams() {
		// Clears the request fields on the static shared connection rather than on this instance.
		// Because it is posted, the clearing runs after any updates posted earlier.
		Runnable r = new Runnable (){
			public void run()
			{
				ConnectionTaskFragment.connection.ReqValue = "";
		        ConnectionTaskFragment.connection.ReqOrder = "";
			}
	    };
	    handler.post(r);
	}

	/*---------------------------------------------------*
	 *                     resEventSubmit                *
	 *---------------------------------------------------*/
	public void resEventSubmit(int result) {
		Runnable r = new Runnable (){
			public void run()
			{
			}
	    };
	    handler.post(r);
	}

	/*---------------------------------------------------*
	 *                     initLinAppOk                  *
	 *---------------------------------------------------*/
	public void initLinAppOk(int result) {
		// Runs on the caller's thread, not posted, and marks the worker ready only when the task
		// fragment exists; the result code is ignored.
		if (activity.taskFragment != null) {
			activity.taskFragment.setWorkerReady (true);
		}
	}

    /*---------------------------------------------------*
     *                    endedThreadOk                  *
     *---------------------------------------------------*/
    public void endedThreadOk(int result) {
        // Also runs directly on the caller's thread, and expects taskFragment to be set.
        activity.taskFragment.setWorkerRunning (false);
    }

    /*---------------------------------------------------*
     *                    showUsPw                       *
     *---------------------------------------------------*/
    public void showUsPw(int idIndex, String user, String password, String tokenMac) {
        // Decrypted credentials are accepted only when tokenMac equals this device's Mac. An
        // idIndex of 0 or more selects a device slot, and a negative idIndex means the value is
        // the PIN. For example, idIndex 2 with a matching token fills deviceUsers[2] and
        // devicePasswords[2].
        if (tokenMac.equals(Mac)) {
            if (idIndex >= 0) {
                ConnectionTaskFragment.deviceUsers[idIndex] = user;
                ConnectionTaskFragment.devicePasswords[idIndex] = password;
            } else {
                Pin = user;
            }
            hasError = false;
        } else {
            // Unlike most callbacks here, this branch shows toasts directly, so it must run on a
            // looper thread. The slot is shown 1-based: idIndex 2 shows "(iddev=3)".
            hasError = true;
            if (idIndex >= 0) {
                Toast.makeText(this.context, (activity.getString(R.string.errDataUser) + " (iddev=" + (idIndex + 1) + ")"), Toast.LENGTH_LONG).show();
                ConnectionTaskFragment.deviceUsers[idIndex] = "";
                ConnectionTaskFragment.devicePasswords[idIndex] = "";
            } else {
                Toast.makeText(this.context, activity.getString(R.string.errDataPin), Toast.LENGTH_LONG).show();
                Pin = "";
            }

            // On a mismatch all 50 stored token strings are cleared, not only the failing slot,
            // and each clear is posted through saveTokenString.
            for (int i = 0; i < 50; i++) {
                saveTokenString(i, "");
            }
        }
    }

    public void testSirenEnable(int result) {
        // Only the value 1 enables the flag, and any other code disables it; the four methods
        // below follow the same rule.
        final int flag = result;
        Runnable r = new Runnable (){
            public void run()
            {
                // Runs on the handler thread, like every other zoneModel write in this class.
                ConnectionTaskFragment.zoneModel.testSirenEnabled = (flag == 1 ? true : false);
            }
        };
        handler.post(r);
    }

    public void testManEnable(int result) {
        final int flag = result;
        Runnable r = new Runnable (){
            public void run()
            {
                ConnectionTaskFragment.zoneModel.manutEnabled = (flag == 1 ? true : false);
            }
        };
        handler.post(r);
    }

    public void testSensorEnable(int result) {
        final int flag = result;
        Runnable r = new Runnable (){
            public void run()
            {
                ConnectionTaskFragment.zoneModel.testSensorEnabled = (flag == 1 ? true : false);
            }
        };
        handler.post(r);
    }

    public void usrCodTastEnable(int result) {
        final int flag = result;
        Runnable r = new Runnable (){
            public void run()
            {
                ConnectionTaskFragment.zoneModel.locUsrTastEnabled = (flag == 1 ? true : false);
            }
        };
        handler.post(r);
    }

    public void usrPwEnable(int result) {
        final int flag = result;
        Runnable r = new Runnable (){
            public void run()
            {
                ConnectionTaskFragment.zoneModel.userCredentialsEnabled = (flag == 1 ? true : false);
            }
        };
        handler.post(r);
    }

    public void setLocUsrRadiocomStatus(int result) {
        final int flag = result;
        Runnable r = new Runnable (){
            public void run()
            {
                // The active state follows the flag, while the enabled flag is forced to true.
                // Receiving any status therefore marks the feature as enabled, and the utility
                // view is refreshed if it is open.
                ConnectionTaskFragment.zoneModel.radioComActive = (flag == 1 ? true : false);
                ConnectionTaskFragment.zoneModel.radioComEnabled = true;

                if (activity.utilityFragment != null) {
                    activity.utilityFragment.refreshView(null);
                }
            }
        };
        handler.post(r);
    }

    public void setLocUsrOnDemandStatus(int result) {
        final int flag = result;
        Runnable r = new Runnable (){
            public void run()
            {
                // Same pattern as the radio-com status: the active state follows the flag and the
                // enabled flag is forced on.
                ConnectionTaskFragment.zoneModel.onDemandActive = (flag == 1 ? true : false);
                ConnectionTaskFragment.zoneModel.onDemandEnabled = true;

                if (activity.utilityFragment != null) {
                    activity.utilityFragment.refreshView(null);
                }
            }
        };
        handler.post(r);
    }

    public void setLocUsrTagStatus(int result) {
        final int flag = result;
        Runnable r = new Runnable (){
            public void run()
            {
                // Besides the refresh, an open utility view also hides the progress indicator,
                // which ends the wait for a tag change.
                ConnectionTaskFragment.zoneModel.tagActive = (flag == 1 ? true : false);
                ConnectionTaskFragment.zoneModel.locUsrTagEnabled = true;

                if (activity.utilityFragment != null) {
                    activity.utilityFragment.refreshView(null);
                    activity.hideProgress();
                }
            }
        };
        handler.post(r);
    }

    public void testManStatus(int result) {
        final int flag = result;
        Runnable r = new Runnable (){
            public void run()
            {
                // Only the active state is set here; whether maintenance test is enabled comes
                // from testManEnable.
                ConnectionTaskFragment.zoneModel.manutActive = (flag == 1 ? true : false);

                if (activity.utilityFragment != null) {
                    activity.utilityFragment.refreshView(null);
                }
            }
        };
        handler.post(r);
    }

    public void testSensorWalkStatus(int result) {
        final int flag = result;
        Runnable r = new Runnable (){
            public void run()
            {
                ConnectionTaskFragment.zoneModel.testSensorActive = (flag == 1 ? true : false);

                if (activity.utilityFragment != null) {
                    activity.utilityFragment.refreshView(null);
                }
            }
        };
        handler.post(r);
    }

    public void setUserNameById(int index, final String value) {
        final int _index = index;
        Runnable r = new Runnable (){
            public void run()
            {
                // An index of 0 or below is ignored; positive indexes are passed to the model
                // unchanged.
                if (_index > 0) {
                    ConnectionTaskFragment.zoneModel.setLabel(_index, value);
                }
            }
        };
        handler.post(r);
    }

    public void setUserPosition(int id, int position) {
        final int _id = id;
        final int _position = position;
        Runnable r = new Runnable (){
            public void run()
            {
                // No range check is done here; both values go straight to the model.
                ConnectionTaskFragment.zoneModel.setIndex(_id, _position);
            }
        };
        handler.post(r);
    }

    public void setUserTagStatus(int index, int value) {
        final int _index = index;
        final int _value = value;
        Runnable r = new Runnable (){
            public void run()
            {
                // The raw code is converted with fromCode. The user detail view is refreshed and
                // the progress indicator hidden only when that fragment exists.
                ConnectionTaskFragment.zoneModel.setTagRegistered(_index, PanelState.TagRegistered.fromCode(_value));

                if (activity.userDetailFragment != null) {
                    activity.userDetailFragment.refreshView(null);
                    activity.hideProgress();
                }
            }
        };
        handler.post(r);
    }

    public void setUserStatus(int index, int value) {
        final int _index = index;
        final int _value = value;
        Runnable r = new Runnable (){
            public void run()
            {
                // Same conversion and refresh as the tag status, but the progress indicator is
                // left as it is.
                ConnectionTaskFragment.zoneModel.setUserEnable(_index, PanelState.UserEnable.fromCode(_value));

                if (activity.userDetailFragment != null) {
                    activity.userDetailFragment.refreshView(null);
                }
            }
        };
        handler.post(r);
    }

    public void setUserRadiocomStatus(int index, int value) {
        final int _index = index;
        final int _value = value;
        Runnable r = new Runnable (){
            public void run()
            {
                ConnectionTaskFragment.zoneModel.setRemoteControlEnable(_index, PanelState.RemoteControlEnable.fromCode(_value));

                if (activity.userDetailFragment != null) {
                    activity.userDetailFragment.refreshView(null);
                }
            }
        };
        handler.post(r);
    }

    public void setUsrCodTastView(int index, int value) {
        final int _index = index;
        final int _value = value;
        Runnable r = new Runnable (){
            public void run()
            {
                // Only the model is updated; no view is refreshed for this value.
                ConnectionTaskFragment.zoneModel.setCodeTastEnableView(_index, PanelState.CodeTastEnableView.fromCode(_value));
            }
        };
        handler.post(r);
    }

    public void setUsrAccRemView(int index, int value) {
        final int _index = index;
        final int _value = value;
        Runnable r = new Runnable (){
            public void run()
            {
                ConnectionTaskFragment.zoneModel.setAccessRemoteView(_index, PanelState.AccessRemoteView.fromCode(_value));
            }
        };
        handler.post(r);
    }

    public void setAreaStato(int index, int value) {
        final int _index = index;
        final int _value = value;

        Runnable r = new Runnable (){
            public void run()
            {
                // Areas are numbered 1 to 15 and map to areas[0] to areas[14]; any other index is
                // ignored.
                if (_index > 0 && _index <= 15) {
                    ConnectionTaskFragment.zoneModel.areas[_index - 1].status = AreaStatus.fromCode(_value);

                    // The model is updated regardless of screen; the home buttons are redrawn only
                    // when not suspended, on the home screen, and on pager page 0.
                    if (!suspended) {
                        if (ConnectionTaskFragment.currentListType == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 0) {
                            activity.homeFragment.updateHomeButtons(null, _index - 1);
                        }
                    }
                    // lastSelected holds the 0-based index of the area the user last commanded,
                    // and the first status for that area reports the outcome. For example, index 4
                    // matches lastSelected 3. A value of 0 shows the failure toast, and a nonzero
                    // value on the force-arm screen shows the armed toast.
                    if (ConnectionTaskFragment.lastSelected == _index - 1) {
                        if (_value == 0) {
                            Toast.makeText(context, (ConnectionTaskFragment.zoneModel.areas[_index - 1].name + " - " + activity.getString(R.string.commandFail)), Toast.LENGTH_LONG).show();
                        } else if (ConnectionTaskFragment.currentListType == Screen.FORCE_INS) {
                            Toast.makeText(context, (ConnectionTaskFragment.zoneModel.areas[_index - 1].name + " - " + activity.getString(R.string.homeAreaArmed)), Toast.LENGTH_LONG).show();
                        }

                        // Once the selected area reports, the force-arm screen closes by going
                        // back.
                        if (ConnectionTaskFragment.currentListType == Screen.FORCE_INS && activity != null) {
                            activity.onBackPressed();
                        }
                        // Reset so that later status updates for the same area do not repeat the
                        // toast.
                        ConnectionTaskFragment.lastSelected = -1;
                    }
                }
            }
        };
        handler.post(r);
    }

    public void setAreaAccessibile(int index, int value) {
        final int _index = index;
        final int _value = value;
        Runnable r = new Runnable (){
            public void run()
            {
                if (_index > 0 && _index <= 15) {
                    ConnectionTaskFragment.zoneModel.areas[_index - 1].access = AreaAccessState.fromCode(_value);

                    if (!suspended) {
                        if (ConnectionTaskFragment.currentListType == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 0) {
                            if (_index <= 15) {
                                // View ids are built from the 0-based area index, so area 1 uses
                                // "idArea0" and "idArea0d".
                                int id = ResourceLookup.getResourceId(activity, ("idArea" + (_index - 1)), "id");
                                Button v = (Button) activity.findViewById(id);
                                if (v == null)
                                    return;
                                int did = ResourceLookup.getResourceId(activity, ("idArea" + (_index - 1) + "d"), "id");
                                View vd = (View) activity.findViewById(did);
                                int visibility = 0;
                                // Only AREA_ACCESS_NO, which hides both views, and
                                // AREA_ACCESS_YES, which shows them, change visibility; any other
                                // code returns with the views untouched.
                                switch (ConnectionTaskFragment.zoneModel.areas[_index - 1].access) {
                                    case AREA_ACCESS_NO:
                                        visibility = View.GONE;
                                        break;
                                    case AREA_ACCESS_YES:
                                        visibility = View.VISIBLE;
                                        break;
                                    default:
                                        return;
                                }
                                v.setVisibility(visibility);
                                vd.setVisibility(visibility);
                            }
                        }
                    }
                }
            }
        };
        handler.post(r);
    }

    public void setAreaZoneAllarmate(int index, int value) {
        final int _index = index;
        final int _value = value;
        Runnable r = new Runnable (){
            public void run()
            {
                if (_index > 0 && _index <= 15) {
                    // Same range and refresh conditions as setAreaStato, without the
                    // command-outcome handling.
                    ConnectionTaskFragment.zoneModel.areas[_index - 1].armedZones = AreaArmedZones.fromCode(_value);

                    if (!suspended) {
                        if (ConnectionTaskFragment.currentListType == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 0) {
                            activity.homeFragment.updateHomeButtons(null, _index - 1);
                        }
                    }
                }
            }
        };
        handler.post(r);
    }

    public void setAreaListaMemAllarmi(int index, final String value) {
        final int _index = index;
        Runnable r = new Runnable (){
            public void run()
            {
                if (_index > 0 && _index <= 15) {
                    // Each line is stored at the area's lastIndex, which then advances; index 0
                    // writes to messageBuffer instead. The End call then fixes the count and
                    // starts the next list at 0.
                    ConnectionTaskFragment.zoneModel.areas[_index - 1].lines[ConnectionTaskFragment.zoneModel.areas[_index - 1].lastIndex] = value;
                    ConnectionTaskFragment.zoneModel.areas[_index - 1].lastIndex++;
                } else if (_index == 0){
                    ConnectionTaskFragment.zoneModel.messageBuffer.lines[ConnectionTaskFragment.zoneModel.messageBuffer.head] = value;
                    ConnectionTaskFragment.zoneModel.messageBuffer.head++;
                }

                if (!suspended) {
                    if (ConnectionTaskFragment.currentListType == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 0) {
                        // Passes -1 rather than an area index to updateHomeButtons.
                        activity.homeFragment.updateHomeButtons(null, -1);
                    }
                }
            }
        };
        handler.post(r);
    }

    public void setAreaNome(int index, final String value) {
        final int _index = index;
        Runnable r = new Runnable (){
            public void run()
            {
                if (_index > 0 && _index <= 15) {
                    // The name is stored first; the button text is changed only on the home
                    // screen's first page, and only if the button view exists.
                    ConnectionTaskFragment.zoneModel.areas[_index - 1].name = value;

                    if (!suspended) {
                        if (ConnectionTaskFragment.currentListType == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 0) {
                            int id = ResourceLookup.getResourceId(activity, ("idArea" + (_index - 1)), "id");
                            Button v = (Button) activity.findViewById(id);
                            if (v == null)
                                return;
                            v.setText(ConnectionTaskFragment.zoneModel.areas[_index - 1].name);
                        }
                    }
                }
            }
        };
        handler.post(r);
    }

    public void setAreaMemAllarmi(int index, int value) {
    }

    public void setAreaListaMemAllarmiEnd(int index) {
        final int _index = index;
        Runnable r = new Runnable (){
            public void run()
            {
                if (_index > 0 && _index <= 15) {
                    // The count becomes the number of lines received since the last End; three
                    // lines followed by End give eventCount 3 and lastIndex 0.
                    ConnectionTaskFragment.zoneModel.areas[_index - 1].eventCount = ConnectionTaskFragment.zoneModel.areas[_index - 1].lastIndex;
                    ConnectionTaskFragment.zoneModel.areas[_index - 1].lastIndex = 0;
                } else if (_index == 0){
                    ConnectionTaskFragment.zoneModel.messageBuffer.count = ConnectionTaskFragment.zoneModel.messageBuffer.head;
                    ConnectionTaskFragment.zoneModel.messageBuffer.head = 0;
                }

                if (!suspended) {
                    if (ConnectionTaskFragment.currentListType == Screen.MEM_ALARM_AREA) {
                        // The fragment receives the 0-based index, so the message buffer (index 0)
                        // arrives as -1.
                        activity.memAlarmAreaFragment.refreshArea(_index - 1);
                    }
                }

                if (!suspended) {
                    if (ConnectionTaskFragment.currentListType == Screen.HOME) {
                        activity.homeFragment.updateHomeButtons(null, -1);
                    }
                }
            }
        };
        handler.post(r);
    }

    public void setInStato(int index, int value) {
        final int _index = index;
        final int _value = value;
        Runnable r = new Runnable (){
            public void run()
            {
                // Wired inputs are numbered 1 to 104 and map to zones[0] to zones[103].
                if (_index > 0 && _index <= 104) {
                    ConnectionTaskFragment.zoneModel.zones.get(_index - 1).level = ZoneLevel.fromCode(_value);

                    if (!suspended) {
                        // State, enable, active and assigned-area changes refresh one row, while
                        // name and access changes refresh the whole list.
                        if (ConnectionTaskFragment.currentListType == Screen.ZONES)
                            activity.zonesListFragment.refreshItem(_index - 1);
                    }
                }
            }
        };
        handler.post(r);
    }

    public void setInAbilitato(int index, int value) {
        final int _index = index;
        final int _value = value;
        Runnable r = new Runnable (){
            public void run()
            {
                if (_index > 0 && _index <= 104) {
                    ConnectionTaskFragment.zoneModel.zones.get(_index - 1).zoneEnable = ZoneEnable.fromCode(_value);

                    if (!suspended) {
                        if (ConnectionTaskFragment.currentListType == Screen.ZONES) {
                            // An enable change also hides the progress indicator, which ends the
                            // wait for an enable command.
                            activity.hideProgress();
                            activity.zonesListFragment.refreshItem(_index - 1);
                        }
                    }
                }
            }
        };
        handler.post(r);
    }

    public void setInAttivo(int index, int value) {
        final int _index = index;
        final int _value = value;
        Runnable r = new Runnable (){
            public void run()
            {
                if (_index > 0 && _index <= 104) {
                    ConnectionTaskFragment.zoneModel.zones.get(_index - 1).active = ZoneActive.fromCode(_value);

                    if (!suspended) {
                        if (ConnectionTaskFragment.currentListType == Screen.ZONES) {
                            activity.zonesListFragment.refreshItem(_index - 1);
                        }
                    }
                }
            }
        };
        handler.post(r);
    }

    public void setInAccessibile(int index, int value) {
        final int _index = index;
        final int _value = value;
        Runnable r = new Runnable (){
            public void run()
            {
                if (_index > 0 && _index <= 104) {
                    ConnectionTaskFragment.zoneModel.zones.get(_index - 1).access = ZoneAccess.fromCode(_value);

                    if (!suspended) {
                        if (ConnectionTaskFragment.currentListType == Screen.ZONES) {
                            activity.zonesListFragment.refreshList();
                        }
                    }
                }
            }
        };
        handler.post(r);
    }

    public void setInNome(int index, final String value) {
        final int _index = index;
        Runnable r = new Runnable (){
            public void run()
            {
                if (_index > 0 && _index <= 104) {
                    ConnectionTaskFragment.zoneModel.zones.get(_index - 1).name = value;

                    if (!suspended) {
                        if (ConnectionTaskFragment.currentListType == Screen.ZONES) {
                            activity.zonesListFragment.refreshList();
                        }
                    }
                }
            }
        };
        handler.post(r);
    }

    public void setInAreeAssegnate(int index, final String value) {
        final int _index = index;
        Runnable r = new Runnable (){
            public void run()
            {
                if (_index > 0 && _index <= 104) {
                    ConnectionTaskFragment.zoneModel.zones.get(_index - 1).assignedAreas = value;

                    if (!suspended) {
                        if (ConnectionTaskFragment.currentListType == Screen.ZONES) {
                            activity.zonesListFragment.refreshItem(_index - 1);
                        }
                    }
                }
            }
        };
        handler.post(r);
    }

    public void setOutStato(int index, int value) {
        final int _index = index;
        final int _value = value;
        Runnable r = new Runnable (){
            public void run()
            {
                if (_index > 0 && _index <= 104) {
                    // Unlike zones, outputs are passed 1-based to zoneModel, which does its own
                    // lookup.
                    ConnectionTaskFragment.zoneModel.setOutputState(_index, _value);

                    if (!suspended) {
                        if (ConnectionTaskFragment.currentListType == Screen.OUTPUTS_LIST) {
                            activity.outputsListFragment.refreshOutputIcon(_index);
                        }
                    }
                }
            }
        };
        handler.post(r);
    }

    public void setOutAbilitato(int index, int value) {
        final int _index = index;
        final int _value = value;
        Runnable r = new Runnable (){
            public void run()
            {
                if (_index > 0 && _index <= 104) {
                    ConnectionTaskFragment.zoneModel.setOutputEnable(_index, _value);

                    if (!suspended) {
                        if (ConnectionTaskFragment.currentListType == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 1) {
                            // The command-button page is found by the view tag -99 and rebuilt.
                            // This happens only when the home pager shows page 1, the page the
                            // output buttons live on.
                            View v = activity.homeFragment.getViewPager().findViewWithTag(-99);
                            activity.homeFragment.setupCommandButtons(v);
                        }
                    }
                }
            }
        };
        handler.post(r);
    }

    public void setOutNome(int index, final String value) {
        final int _index = index;
        Runnable r = new Runnable (){
            public void run()
            {
                if (_index > 0 && _index <= 104) {
                    ConnectionTaskFragment.zoneModel.setOutputName(_index, value);

                    if (!suspended) {
                        if (ConnectionTaskFragment.currentListType == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 1) {
                            View v = activity.homeFragment.getViewPager().findViewWithTag(-99);
                            activity.homeFragment.setupCommandButtons(v);
                        }
                    }
                }
            }
        };
        handler.post(r);
    }

    public void setRfStato(int index, int value) {
        final int _index = index;
        final int _value = value;
        Runnable r = new Runnable (){
            public void run()
            {
                // Radio inputs 1 to 63 are stored after the 104 wired inputs, so radio 1 goes to
                // zones[104] and radio 63 to zones[166]; the zones list must therefore hold at
                // least 167 entries.
                if (_index > 0 && _index <= 63) {
                    ConnectionTaskFragment.zoneModel.zones.get(_index + 104 - 1).level = ZoneLevel.fromCode(_value);

                    if (!suspended) {
                        if (ConnectionTaskFragment.currentListType == Screen.ZONES)
                            activity.zonesListFragment.refreshItem(_index - 1 + 104);
                    }
                }
            }
        };
        handler.post(r);
    }

    public void setRfAbilitato(int index, int value) {
        final int _index = index;
        final int _value = value;
        Runnable r = new Runnable (){
            public void run()
            {
                if (_index > 0 && _index <= 63) {
                    ConnectionTaskFragment.zoneModel.zones.get(_index + 104 - 1).zoneEnable = ZoneEnable.fromCode(_value);

                    if (!suspended) {
                        if (ConnectionTaskFragment.currentListType == Screen.ZONES) {
                            activity.hideProgress();
                            activity.zonesListFragment.refreshItem(_index - 1 + 104);
                        }
                    }
                }
            }
        };
        handler.post(r);
    }

    public void setRfAttivo(int index, int value) {
        final int _index = index;
        final int _value = value;
        Runnable r = new Runnable (){
            public void run()
            {
                if (_index > 0 && _index <= 63) {
                    ConnectionTaskFragment.zoneModel.zones.get(_index + 104 - 1).active = ZoneActive.fromCode(_value);

                    if (!suspended) {
                        if (ConnectionTaskFragment.currentListType == Screen.ZONES) {
                            activity.zonesListFragment.refreshItem(_index - 1 + 104);
                        }
                    }
                }
            }
        };
        handler.post(r);
    }

    public void setRfAccessibile(int index, int value) {
        final int _index = index;
        final int _value = value;
        Runnable r = new Runnable (){
            public void run()
            {
                if (_index > 0 && _index <= 63) {
                    // As with wired inputs, an access change refreshes the whole list rather than
                    // one row.
                    ConnectionTaskFragment.zoneModel.zones.get(_index + 104 - 1).access = ZoneAccess.fromCode(_value);

                    if (!suspended) {
                        if (ConnectionTaskFragment.currentListType == Screen.ZONES) {
                            activity.zonesListFragment.refreshList();
                        }
                    }
                }
            }
        };
        handler.post(r);
    }

    public void setRfNome(int index, final String value) {
        final int _index = index;
        Runnable r = new Runnable (){
            public void run()
            {
                if (_index > 0 && _index <= 63) {
                    ConnectionTaskFragment.zoneModel.zones.get(_index + 104 - 1).name = value;

                    if (!suspended) {
                        if (ConnectionTaskFragment.currentListType == Screen.ZONES) {
                            activity.zonesListFragment.refreshList();
                        }
                    }
                }
            }
        };
        handler.post(r);
    }

    public void setRfAreeAssegnate(int index, final String value) {
        final int _index = index;
        Runnable r = new Runnable (){
            public void run()
            {
                if (_index > 0 && _index <= 63) {
                    ConnectionTaskFragment.zoneModel.zones.get(_index + 104 - 1).assignedAreas = value;

                    if (!suspended) {
                        if (ConnectionTaskFragment.currentListType == Screen.ZONES) {
                            activity.zonesListFragment.refreshItem(_index - 1 + 104);
                        }
                    }
                }
            }
        };
        handler.post(r);
    }

    public void setRfPresTelecam(int index, int value) {
        final int _index = index;
        final int _value = value;
        Runnable r = new Runnable (){
            public void run()
            {
                if (_index > 0 && _index <= 63) {
                    // The camera presence code is stored on the radio zone and the whole list is
                    // refreshed.
                    ConnectionTaskFragment.zoneModel.zones.get(_index + 104 - 1).camera = CameraStatus.fromCode(_value);

                    if (!suspended) {
                        if (ConnectionTaskFragment.currentListType == Screen.ZONES) {
                            activity.zonesListFragment.refreshList();
                        }
                    }
                }
            }
        };
        handler.post(r);
    }

    public void setListaInfo(final String value) {
        Runnable r = new Runnable (){
            public void run()
            {
                // An index of 0 marks the start of a new list, so the first item clears the old
                // names.
                if (ConnectionTaskFragment.zoneModel.alarmedZoneIndex == 0) {
                    ConnectionTaskFragment.zoneModel.alarmedZoneNames.clear();
                }

                ConnectionTaskFragment.zoneModel.alarmedZoneNames.add(value);
                ConnectionTaskFragment.zoneModel.alarmedZoneIndex++;
            }
        };
        handler.post(r);
    }

    public void setListaInfoEnd(int value) {
        Runnable r = new Runnable (){
            public void run()
            {
                // An End with no items still clears the list, leaving the count at 0 and the list
                // empty.
                if (ConnectionTaskFragment.zoneModel.alarmedZoneIndex == 0) {
                    ConnectionTaskFragment.zoneModel.alarmedZoneNames.clear();
                }

                // The count is taken and the index reset here, so the next item starts a fresh
                // list.
                ConnectionTaskFragment.zoneModel.alarmedZoneCount = ConnectionTaskFragment.zoneModel.alarmedZoneIndex;
                ConnectionTaskFragment.zoneModel.alarmedZoneIndex = 0;

                if (!suspended) {
                    if (ConnectionTaskFragment.currentListType == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 0) {
                        activity.homeFragment.updateHomeButtons(null, -1);
                    }
                }

                if (!suspended) {
                    if (ConnectionTaskFragment.currentListType == Screen.INFO_ALARMED_ZONE) {
                        ((ArrayAdapter) activity.infoAlarmedFragment.getListAdapter()).notifyDataSetChanged();
                    }
                }

                // The force-arm screen shares the alarmed-zone list, so its adapter is notified as
                // well when that fragment exists.
                if (!suspended && activity.forceInsFragment != null) {
                    if (ConnectionTaskFragment.currentListType == Screen.FORCE_INS) {
                        ((ArrayAdapter) activity.forceInsFragment.getListAdapter()).notifyDataSetChanged();
                    }
                }
            }
        };
        handler.post(r);
    }

    public void setListaAnomalie(final String value) {
        Runnable r = new Runnable (){
            public void run()
            {
                // For one particular package name, anomalies are not collected at all.
                if (context.getPackageName().equals("com.syvoria.unica02"))
                    return;

                if (ConnectionTaskFragment.zoneModel.anomalyIndex == 0) {
                    ConnectionTaskFragment.zoneModel.anomalies.clear();
                }
                ConnectionTaskFragment.zoneModel.anomalies.add(value);
                ConnectionTaskFragment.zoneModel.anomalyIndex++;
            }
        };
        handler.post(r);
    }

    public void setListaAnomalieEnd(int value) {
        Runnable r = new Runnable (){
            public void run()
            {
                // The End call returns early for the same package, leaving anomalyCount unchanged.
                if (context.getPackageName().equals("com.syvoria.unica02"))
                    return;

                if (ConnectionTaskFragment.zoneModel.anomalyIndex == 0) {
                    ConnectionTaskFragment.zoneModel.anomalies.clear();
                }
                ConnectionTaskFragment.zoneModel.anomalyCount = ConnectionTaskFragment.zoneModel.anomalyIndex;
                ConnectionTaskFragment.zoneModel.anomalyIndex = 0;

                if (!suspended) {
                    if (ConnectionTaskFragment.currentListType == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 0) {
                        activity.homeFragment.updateHomeButtons(null, -1);
                    }
                }

                if (!suspended) {
                    if (ConnectionTaskFragment.currentListType == Screen.ANOMALIES) {
                        ((ArrayAdapter) activity.anomaliesFragment.getListAdapter()).notifyDataSetChanged();
                    }
                }
            }
        };
        handler.post(r);
    }

    public void setListaInfoForce(final String value) {
        Runnable r = new Runnable (){
            public void run()
            {
                // Same start-of-list clearing as the alarmed-zone list, but for force-arm event
                // names.
                if (ConnectionTaskFragment.zoneModel.eventNameIndex == 0) {
                    ConnectionTaskFragment.zoneModel.eventNames.clear();
                }

                ConnectionTaskFragment.zoneModel.eventNames.add(value);
                ConnectionTaskFragment.zoneModel.eventNameIndex++;
            }
        };
        handler.post(r);
    }

    public void setListaInfoForceEnd(int value) {
        Runnable r = new Runnable (){
            public void run()
            {
                // This flag is set even when the list turns out empty.
                ConnectionTaskFragment.zoneModel.forceInfoReceived = true;
                if (ConnectionTaskFragment.zoneModel.eventNameIndex == 0) {
                    ConnectionTaskFragment.zoneModel.eventNames.clear();
                }

                ConnectionTaskFragment.zoneModel.eventNameCount = ConnectionTaskFragment.zoneModel.eventNameIndex;
                ConnectionTaskFragment.zoneModel.eventNameIndex = 0;

                if (!suspended && activity.forceInsFragment != null) {
                    // A new adapter is built over eventNames each time, so the force-arm screen
                    // shows the latest list.
                    activity.forceInsFragment.setListAdapter(new AnomaliesAdapter(activity, R.layout.anomalies_list_item, ConnectionTaskFragment.zoneModel.eventNames));
                    ((ArrayAdapter) activity.forceInsFragment.getListAdapter()).notifyDataSetChanged();
                }
            }
        };
        handler.post(r);
    }

    public void setGiorniRimanenti(final String value) {
        Runnable r = new Runnable (){
            public void run()
            {
                ConnectionTaskFragment.zoneModel.remainingDays = value;
            }
        };
        handler.post(r);
    }

    public void resConnected(int resValue) {

        // Codes that match no ResultCode are ignored and leave the connection state unchanged.
        ResultCode result = ResultCode.fromCode(resValue);

        if(result == null) {
            return;
        }

        switch (result) {
            case RES_OK: {
                // The "connected" message appears only after at least one timeout retry.
                if (retryCount > 0)
                    activity.showMessage(activity.getString(R.string.comConnected), 0);

                // Remove timeout timer
                handler.removeCallbacks(timeoutTask);
                retryCount = 0;
                activity.taskFragment.setConnectionState(ConnectionState.isConnected);
                // From here until setEndData, incoming data fills the model without redrawing the
                // screens.
                suspended = true;
                return;
            }
            // Timeout, can't-connect and no-route go through handleConnectError, which retries
            // when initialized. The other failures go through showFailure, which drops the device
            // selection.
            case RES_TIMEOUT: {
                activity.taskFragment.setConnectionState(ConnectionState.isNotConnected);
                handleConnectError(R.string.comTimeOut);
                return;
            }
            case RES_CANT_CONNECT: {
                activity.taskFragment.setConnectionState(ConnectionState.isNotConnected);
                handleConnectError(R.string.comConnImpossible);
                return;
            }
            case RES_NO_CONNECTION: {
                activity.taskFragment.setConnectionState(ConnectionState.isNotConnected);
                showFailure(R.string.comConnAbsent);
                return;
            }
            case RES_NETWORK_UNREACHABLE: {
                activity.taskFragment.setConnectionState(ConnectionState.isNotConnected);
                showFailure(R.string.comNetworkUnreachable);
                return;
            }
            case RES_ACCESS_DENIED: {
                activity.taskFragment.setConnectionState(ConnectionState.isNotConnected);
                showFailure(R.string.comAccessDenied);
                return;
            }
            case RES_INTERFACE_UNK: {
                activity.taskFragment.setConnectionState(ConnectionState.isNotConnected);
                showFailure(R.string.comUnkInterface);
                return;
            }
            case RES_NO_ROUTE_TO_HOST: {
                activity.taskFragment.setConnectionState(ConnectionState.isNotConnected);
                handleConnectError(R.string.comRouteToHost);
                return;
            }
            case RES_ALREADY_DISCONNECTED: {
                activity.taskFragment.setConnectionState(ConnectionState.isNotConnected);
                showFailure(R.string.comAlreadyDisconnected);
                return;
            }
            case RES_ALREADY_CONNECTED: {
                activity.taskFragment.setConnectionState(ConnectionState.isNotConnected);
                showFailure(R.string.comAlreadyConnected);
                return;
            }
            case RES_ERR_NO_MSG: {
                // Clears the message line and shows no failure text.
                activity.showMessage("", 0);
                activity.taskFragment.setConnectionState(ConnectionState.isNotConnected);
                return;
            }
            case RES_ERROR: {
                activity.showMessage("", 0);
                activity.taskFragment.setConnectionState(ConnectionState.isNotConnected);
                // The message line is cleared first, then showFailure shows the unknown-result
                // text and drops the device.
                showFailure(R.string.comUnkResult);
                return;
            }
            default:
                return;
        }
    }

    /**
     * The device index is reset and the tunnel closed right away. Returning to the empty screen is
     * posted, and happens only when updateEnabled is set.
     */
    private void showFailure(int failureString) {
        activity.showMessage(activity.getString(failureString), 0);
        ConnectionTaskFragment.deviceIndex = -1;
        activity.closeTunnel();
        if (ConnectionTaskFragment.updateEnabled) {
            handler.post(
                    new Runnable() {
                        public void run() {
                            activity.headlinesFragment.clearSelection();
                            activity.navigate(Screen.EMPTY, 0);
                        }
                    });
        }
        activity.taskFragment.setConnectionState(ConnectionState.isNotConnected);
    }

    private void handleConnectError(int failureString) {
        activity.taskFragment.setConnectionState(ConnectionState.isNotConnected);
        // When initialized, which marks a reconnect, the same device is retried on the handler
        // thread and no message is shown.
        if (ConnectionTaskFragment.initialized) {
            handler.post(
                    new Runnable() {
                        public void run() {
                            activity.connectDevice(ConnectionTaskFragment.deviceIndex);
                        }
                    });
        } else {
            activity.showMessage(activity.getString(failureString), 0);
            activity.disconnectCloud();
            // The selection is kept when updates are disabled or when retryCount is nonzero, that
            // is, during timeout retries.
            if (!ConnectionTaskFragment.updateEnabled || retryCount != 0) {
                return;
            }
            ConnectionTaskFragment.deviceIndex = -1;
            handler.post(
                    new Runnable() {
                        public void run() {
                            activity.headlinesFragment.clearSelection();
                            activity.navigate(Screen.EMPTY, 0);
                        }
                    });
        }
    }

    public void resDisconnected(int resValue) {
        final int _result = resValue;
        // The state is set before decoding, so even an unknown code leaves the connection marked
        // as not connected.
        activity.taskFragment.setConnectionState(ConnectionState.isNotConnected);
        ResultCode result =ResultCode.fromCode(_result);
        if(result == null) {
            return;
        }
        switch (result) {
            case RES_OK:
                // Closes the tunnel, then removes every callback and message from this handler,
                // including timeoutTask and any model updates still queued.
                activity.closeTunnel();
                // Remove timers
                handler.removeCallbacksAndMessages(null);
                break;
            case RES_TIMEOUT:
                activity.showMessage("", 0);
                // The dialog and device reset are posted, while the photo-screen changes below run
                // directly on the caller's thread.
                Runnable r = new Runnable (){
                    public void run()
                    {
                        showDialog(activity, R.string.comConnTimeout);
                        ConnectionTaskFragment.hasDevice = false;
                        ConnectionTaskFragment.emptyText = "";
                        activity.closeTunnel();
                    }
                };
                handler.post(r);

                if (ConnectionTaskFragment.currentListType == Screen.PHOTO) {
                    activity.photoFragment.getPager().setPagingEnabled(false);
                }

                // A pending image page is abandoned, and the photo screen shows a decode error.
                if (pendingPage > 0) {
                    pendingPage = 0;

                    if (ConnectionTaskFragment.currentListType == Screen.PHOTO) {
                        activity.photoFragment.showDecodeError(null);
                    }
                }
                break;
            case RES_ALREADY_DISCONNECTED:
                // An already-disconnected result only disconnects the cloud link.
                activity.disconnectCloud();
                return;
            default:
                break;
        }
    }

    public void setEndData(int resValue) {
        // The retry timer is cancelled before posting. The runnable then ends suspended mode and
        // clears initialized, so later callbacks redraw the screens.
        handler.removeCallbacks(timeoutTask);

        Runnable r = new Runnable (){
            public void run()
            {
                activity.taskFragment.sortItems();
                suspended = false;
                ConnectionTaskFragment.initialized = false;
                activity.showMessage("", 0);
                SharedPreferences.Editor ed;
                // Clears notification_mark in the current device's own file, "device_data_"
                // followed by deviceIndex.
                ed = context.getSharedPreferences("device_data_" + ConnectionTaskFragment.deviceIndex, 0).edit();
                ed.putBoolean("notification_mark", false);
                ed.commit();

                // A first load navigates home. After a timeout reconnect only the pager is
                // refreshed, keeping the user's screen; if the home fragment or its adapter is
                // missing, timedOut stays true.
                if (!timedOut) {
                    activity.navigate(Screen.HOME, 0);
                } else {
                    if (activity.homeFragment != null && activity.homeFragment.getPagerAdapter() != null) {
                        activity.homeFragment.getPagerAdapter().notifyDataSetChanged();
                        timedOut = false;
                    }
                }
            }
        };
        handler.post(r);
    }

    /**
     * Returns the code left by the most recent connect, send, receive or welcome handling.
     */
    public int jGetError() {
        return lastError;
    }

    /**
     * Flushes and closes the output stream, then closes the input stream, then the socket; the
     * fields keep their references afterwards.
     */
    public void jDisconnect() {
        try {
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
            }

            if (inputStream != null) {
                inputStream.close();
            }

            if (socket != null) {
                socket.close();
            }

        } catch ( IOException | NetworkOnMainThreadException e) {
            // A link that has dropped fails the flush; the socket is still closed.
            try { if (socket != null) socket.close(); } catch (IOException e2) {}
        }
    }

    /**
     * Runs the account list query on its own thread, since Android raises
     * NetworkOnMainThreadException for socket work on the main thread. It sends a "list" query
     * carrying uid, sid and this device's name, then reads a framed reply.
     */
    public class ConnectThread extends Thread {
        public void run() {
            try {
                connectSsl();
                SensaleRequest request = new SensaleRequest();
                request.auth3 = new SensaleRequest.AuthInfo();
                request.auth3.uid = userId;
                request.auth3.sid = sessionId;
                request.auth3.hwname = ResourceLookup.getDeviceName();
                request.sensaleQuery = "list";
                String jsonRequest = request.toJson();
                sendRequest(jsonRequest);
                String header = readString();
                byte[] body = readBytes();

                // The second frame is read only when the first did not fail, and its result is not
                // checked. A first result of 2 posts the connError toast.
                if (handleResponse(header, body) == 1) {
                    header = readString();
                    body = readBytes();
                    handleResponse(header, body);
                } else {
                  handler.post(
                          new Runnable() {
                              public void run() {
                                  Toast.makeText(activity, activity.getString(R.string.connError), Toast.LENGTH_LONG).show();
                              }
                          });
                }
            } catch (IOException e) {
                // This branch also catches SSLPeerUnverifiedException from the host name check,
                // since it is an IOException, and appends its message to the toast.
                handler.post(
                        new Runnable() {
                            public void run() {
                                Toast.makeText(activity, activity.getString(R.string.connError) + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
            } catch (NoSuchAlgorithmException e) {
                handler.post(
                        new Runnable() {
                            public void run() {
                                Toast.makeText(activity, activity.getString(R.string.connError) + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                            };
                        });
            } catch (KeyManagementException e) {
                handler.post(
                        new Runnable() {
                            public void run() {
                                Toast.makeText(activity, activity.getString(R.string.connError) + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
            } finally {
                // Streams and socket are closed quietly, and showHeadlines is posted whether the
                // query succeeded or not.
                try {
                    if (inputStream != null)
                        inputStream.close();
                    if (outputStream != null)
                        outputStream.close();
                    if (socket != null)
                        socket.close();
                } catch (Exception e) {
                }
                handler.post(
                        new Runnable() {
                            public void run() {
                                activity.showHeadlines();
                            }
                        });
            }
        }
    }

    public void startQuery() {
        // The mode is set on the static shared connection before the thread starts.
        ConnectionTaskFragment.connection.deviceType = ConnectionMode.QUERY_MVSNET;
        ConnectThread connectThread = new ConnectThread();
        connectThread.start();
    }

    /**
     * Returns 0 on success and a numeric code otherwise; lastError is cleared first so that later
     * send and receive calls start clean.
     */
    public int jConnect() {
        lastError = 0;
        if (ConnectionTaskFragment.connection.deviceType == ConnectionMode.DEVICE_MVSNET) {
            try {
                // A connectSsl failure returns 113 for an IOException, including a host name
                // mismatch, and 162 for algorithm or key errors.
                connectSsl();

                try {
                    SensaleRequest request = new SensaleRequest();
                    request.auth3 = new SensaleRequest.AuthInfo();
                    request.auth3.uid = userId;
                    request.auth3.sid = sessionId;
                    request.sensaleConnectTo = sensaleConnectTo;
                    String jsonRequest = request.toJson();
                    sendRequest(jsonRequest);
                    String header = readString();
                    byte[] body = readBytes();
                    int handleResponse = handleResponse(header, body);

                    // Returns 162 when either response returns 2, and 161 when the exchange itself
                    // throws an IOException. Otherwise it returns 0, including when both responses
                    // return 1.
                    if (handleResponse == 1) {
                        header = readString();
                        body = readBytes();

                        if (handleResponse(header, body) == 2) {
                            return 162;
                        }
                    } else if (handleResponse == 2) {
                        return 162;
                    }
                    return 0;
                } catch (IOException e) {
                }

                return 161;

            } catch (IOException e) {
                return 113;
            } catch (NoSuchAlgorithmException e) {
                return 162;
            } catch (KeyManagementException e) {
                return 162;
            }
        }

        try {
            // For the other modes, Ip is resolved here. The cloud mode builds a TLS socket from a
            // factory loaded with two raw resources under the alias "default"; any other mode uses
            // plain TCP.
            InetAddress serverAddress = InetAddress.getByName(Ip);
            if (ConnectionTaskFragment.connection.deviceType == ConnectionMode.DEVICE_CLOUD) {
               SslSocketFactory.Builder builder = new SslSocketFactory.Builder();
               builder.addCertificate(context.getResources().openRawResource(R.raw.cubitca2069));
               builder.addKeyStore(context.getResources().openRawResource(R.raw.mysicep));
               builder.setAlias("default");
               SslSocketFactory sslSocketFactory = new SslSocketFactory(builder);
               socket = sslSocketFactory.createSocket();
            } else {
                socket = new Socket();
            }
            // Reads time out after 32 s, and keepalive is on.
            socket.setSoTimeout(32 * 1000);
            socket.setKeepAlive(true);
            int timeout = 30 * 1000;
            // The connect timeout is 30 s for a first connection and 500 ms when initialized, so a
            // reconnect fails fast.
            if (ConnectionTaskFragment.initialized) {
                timeout = 500;
            }
            socket.connect(new InetSocketAddress(serverAddress, port), timeout);
            // Input is wrapped in QueuedInputStream, the same wrapper handleResponse uses for the
            // tunnel, so jInternalRecv reads through the same kind of stream in every mode.
            inputStream = new DataInputStream(new QueuedInputStream(socket.getInputStream()));
            outputStream = new DataOutputStream(socket.getOutputStream());
            return 0;

        } catch (UnknownHostException e) {
            // Every failure in this path returns 113.
            int i = 113;
            Runnable r = new Runnable (){
                public void run()
                {
                }
            };
            handler.post(r);
            return i;
        } catch (SocketException e) {
            return 113;
        } catch (IOException e) {
            int i = 113;
            Runnable r = new Runnable (){
                public void run()
                {
                }
            };
            handler.post(r);
            return i;
        } catch (KeyStoreException e) {
            int i = 113;
            Runnable r = new Runnable (){
                public void run()
                {
                }
            };
            handler.post(r);
            return i;
        } catch (NoSuchAlgorithmException e) {
            int i = 113;
            Runnable r = new Runnable (){
                public void run()
                {
                }
            };
            handler.post(r);
            return i;
        } catch (CertificateException e) {
            int i = 113;
            Runnable r = new Runnable (){
                public void run()
                {
                }
            };
            handler.post(r);
            return i;
        } catch (KeyManagementException e) {
            int i = 113;
            Runnable r = new Runnable (){
                public void run()
                {
                }
            };
            handler.post(r);
            return i;
        } catch (UnrecoverableKeyException e) {
            int i = 113;
            Runnable r = new Runnable (){
                public void run()
                {
                }
            };
            handler.post(r);
            return i;
        } catch (Exception e) {
            int i = 113;
            Runnable r = new Runnable (){
                public void run()
                {
                }
            };
            handler.post(r);
            return i;
        }
    }

    /**
     * Polls rather than blocks: it reads only when available() is above 0. It returns null when
     * nothing is pending, at end of stream, or on an IOException, which also sets lastError to
     * 161. For example, with bufferSize 1024 and 37 bytes pending, a single read returns a 37-byte
     * buffer.
     */
    public ByteBuffer jInternalRecv(int bufferSize) {
        ByteBuffer bb = null;

        try {
            if (inputStream.available() > 0) {
                byte[] inputData = new byte[bufferSize];
                int count = inputStream.read(inputData, 0, bufferSize);
                if (count != -1) {
                    // The buffer is direct, the kind whose memory native code can reach, and sized
                    // to the bytes actually read; position is reset to 0 for the reader.
                    bb = ByteBuffer.allocateDirect(count);
                    bb.put(inputData, 0, count);
                    bb.position(0);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            lastError = 161;
        }
        return bb;
    }

    /**
     * An empty buffer writes nothing. Otherwise the bytes from position to limit are copied, which
     * advances the buffer's position. Errors are not thrown: UnknownHostException is caught first
     * and stores 113, and any other IOException stores 161, so callers must check jGetError.
     */
    public void jInternalSend(ByteBuffer bb) {
        if (bb.limit() == 0) {
            return;
        }
        byte[] bytes = new byte[bb.remaining()];
        bb.get(bytes);

        try {
            outputStream.write(bytes);
        } catch (UnknownHostException e) {
            lastError = 113;
        } catch (IOException e) {
            lastError = 161;
        }
    }

    /**
     * Decodes ISO-8859-1, one char per byte, so byte 0xE9 becomes 'é'. A buffer with limit 0 gives
     * "". "???" is returned only if the charset is unsupported, and Java requires every platform
     * to support ISO-8859-1.
     */
    public String iso8859_1toUTF8(ByteBuffer bbuf) {
        try {
            if (bbuf.limit() == 0) {
                return "";
            }
            // The array is sized by limit and filled from the current position, so all limit bytes
            // are decoded when the position is 0.
            ByteBuffer outputBuffer = ByteBuffer.allocate(bbuf.limit());
            outputBuffer.put(bbuf);
            outputBuffer.position(0);
            byte[] bytes = outputBuffer.array();
            return new String(bytes, "ISO-8859-1");
        }
        catch (UnsupportedEncodingException e) {}
        return "???";
    }

    private void connectSsl() throws IOException, KeyManagementException, NoSuchAlgorithmException {
        // Ip is resolved to an address before the TLS socket is created.
        InetAddress hostAddr = InetAddress.getByName(Ip);

        SSLContext sslcontext = SSLContext.getInstance("TLS");

        // Null managers and random source select the platform defaults, including the default
        // trust store.
        sslcontext.init(null, null, null);

        SSLSocketFactory sockfact = sslcontext.getSocketFactory();

        socket = sockfact.createSocket();

        socket.setSoTimeout(30000);

        // The connect timeout is 10 s, and reads time out after 30 s as set just before.
        socket.connect(new InetSocketAddress(hostAddr, port), 10000);

        SSLSocket sslSocket = (SSLSocket) socket;
        // The handshake is forced here so the session exists for the check below. SSLSocket does
        // not verify host names itself, so the default HostnameVerifier compares Ip against the
        // server certificate.
        sslSocket.startHandshake();
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(Ip, sslSocket.getSession())) {
            socket.close();
            throw new SSLPeerUnverifiedException("Host name mismatch: " + Ip);
        }

        // Plain streams are used here; in the tunnel mode, handleResponse replaces the input with
        // a QueuedInputStream after a successful welcome.
        inputStream = new DataInputStream(socket.getInputStream());

        outputStream = new DataOutputStream(socket.getOutputStream());
    }

    // Frame: 0, name length, name, body length, body
    private void sendRequest(String json) throws IOException {
        // DataOutputStream writes the int big-endian, and writeBytes writes the low byte of each
        // char. A 7-char JSON body therefore goes out as 00, 0A, the 10 name bytes, 00 00 00 07,
        // then the 7 body bytes.
        outputStream.write(0);
        outputStream.write("hello.json".length());
        outputStream.writeBytes("hello.json");
        outputStream.writeInt(json.length());
        outputStream.writeBytes(json);
        outputStream.flush();
    }

    /**
     * Reads the name part of a frame. A leading marker other than 0 gives null. Otherwise one
     * length byte (read as a signed byte) is followed by that many name bytes, decoded with
     * Constants.CHARSET.
     */
    private String readString() throws IOException {
        if (inputStream.readByte() != 0) {
            return null;
        }
        byte[] bytes = new byte[inputStream.readByte()];
        inputStream.readFully(bytes, 0, bytes.length);
        return new String(bytes, Constants.CHARSET);
    }

    /**
     * Reads the body part of a frame: a 4-byte big-endian length, then exactly that many bytes.
     * readFully blocks until all of them arrive or throws EOFException.
     */
    private byte[] readBytes() throws IOException {
        byte[] lengthBytes = new byte[4];
        inputStream.readFully(lengthBytes, 0, 4);
        int length = ByteBuffer.wrap(lengthBytes).getInt();
        byte[] body = new byte[length];
        inputStream.readFully(body, 0, length);
        return body;
    }

    /**
     * Returns 1 to go on and 2 for failure. The callers read a second frame only after a 1.
     */
    private int handleResponse (String order, byte[] body) {
        int result;
        if (order.equals("cookie.json")) {
            final SensaleListResult cookie = SensaleListResult.fromJson(new ByteArrayInputStream(body));
            // A cookie without auth3 fails. Otherwise newSid is saved under "mvsNetSid" and
            // becomes the sessionId for later requests.
            if (cookie.auth3 == null) {
                result = 2;
            } else {
                SharedPreferences.Editor ed = context.getSharedPreferences("device_data_", 0).edit();
                ed.putString("mvsNetSid", cookie.auth3.newSid);
                ed.commit();
                sessionId = cookie.auth3.newSid;
                result = 1;
            }
        } else {
            result = 1;
        }
        // This check is independent of the cookie branch and overwrites result for a welcome
        // frame.
        if (order.equals("welcome.json")) {
            final SensaleListResult welcome = SensaleListResult.fromJson(new ByteArrayInputStream(body));
            if (!welcome.result.equals("OK")) {
                // The server's failure text is shown only in the two MVSNET modes.
                if (deviceType == ConnectionMode.QUERY_MVSNET || deviceType == ConnectionMode.DEVICE_MVSNET) {
                    handler.post(
                            new Runnable() {
                                public void run() {
                                    Toast.makeText(activity, welcome.result, Toast.LENGTH_LONG).show();
                                }
                            });
                }
                result = 2;
            } else {
                // A successful welcome in the device-tunnel mode clears lastError, restores the 30
                // s read timeout and wraps the input for the raw stream. If that throws, lastError
                // is set to 163.
                if (deviceType == ConnectionMode.DEVICE_MVSNET) {
                    try {
                        lastError = 0;
                        socket.setSoTimeout(30000);
                        inputStream = new DataInputStream(new QueuedInputStream(socket.getInputStream()));
                    } catch (IOException e) {
                        lastError = 163;
                    }
                }
            }

            // The listed devices are merged into the numbered preference files, then those files
            // are compacted.
            if (welcome.sensaleList != null) {
                for (int i = 0; i < welcome.sensaleList.length; i++) {
                    boolean  found = false;

                    // A listed device counts as known when both its codper and id match an
                    // existing slot's code and device_id.
                    for (int j = 0; j < ConnectionTaskFragment.deviceCount; j++) {
                        SharedPreferences dp = context.getSharedPreferences("device_data_" + j, 0);
                        String c = dp.getString(context.getString(R.string.keyCode), "");
                        String id = dp.getString("device_id", "");
                        if (welcome.sensaleList[i].codper.equals(c) && welcome.sensaleList[i].id.equals(id)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        // At most 50 slots exist, so adding stops once deviceCount reaches 50.
                        if (ConnectionTaskFragment.deviceCount == 50)
                            break;
                        SharedPreferences.Editor ed;
                        ed = context.getSharedPreferences("device_data_" + ConnectionTaskFragment.deviceCount, 0).edit();
                        ed.putString(context.getString(R.string.keyModel), "Unknown");
                        ed.putString(context.getString(R.string.keyLocation), welcome.sensaleList[i].descr);
                        ed.putString(context.getString(R.string.keyCode), welcome.sensaleList[i].codper);
                        ed.putString("device_id", welcome.sensaleList[i].id);
                        ed.putString(context.getString(R.string.keyCommunication), "Tunnel");
                        ed.putInt("userlen", 0);
                        ed.commit();
                        // A new tunnel slot gets empty credentials on the shared connection and is
                        // passed to Gm8Crypt before deviceCount moves past it.
                        ConnectionTaskFragment.connection.DeviceIndex = ConnectionTaskFragment.deviceCount;
                        ConnectionTaskFragment.connection.TokMode = 0;
                        ConnectionTaskFragment.connection.User = "";
                        ConnectionTaskFragment.connection.Passwd = "";
                        ConnectionTaskFragment.connection.UserBB = ConnectionTaskFragment.connection.jstrToC("");
                        ConnectionTaskFragment.connection.PasswdBB = ConnectionTaskFragment.connection.jstrToC("");
                        ConnectionTaskFragment.connection.Gm8Crypt();
                        ConnectionTaskFragment.deviceCount++;
                    }
                }

                // Slots kept are non-Tunnel devices and Tunnel devices still in the server list,
                // in slot order.
                List<SharedPreferences> l = new ArrayList<SharedPreferences>();
                for (int i = 0; i < ConnectionTaskFragment.deviceCount; i++) {
                    SharedPreferences dp = context.getSharedPreferences("device_data_" + i, 0);
                    String c = dp.getString(context.getString(R.string.keyCode), "");
                    String id = dp.getString("device_id", "");
                    String com = dp.getString(context.getString(R.string.keyCommunication), "");
                    if (com.equals("Tunnel")) {
                        for (int j = 0; j < welcome.sensaleList.length; j++) {
                            if (welcome.sensaleList[j].codper.equals(c) && welcome.sensaleList[j].id.equals(id)) {
                                l.add(dp);
                            }
                        }
                    } else {
                        l.add(dp);
                    }
                }

                // Kept slots are copied to the front. A source slot is never below its target, and
                // higher slots are not yet overwritten, so no data is lost. For example, [local,
                // tunnel A, dropped tunnel B] becomes [local, tunnel A] with a count of 2.
                for (int i = 0; i < l.size(); i++) {
                    SharedPreferences dp = context.getSharedPreferences("device_data_" + i, 0);
                    DeviceListFragment.copyPreferences (l.get(i), dp);
                }
                // Every slot after the kept ones, up to 50, is wiped.
                for (int i = l.size(); i < 50; i++) {
                    SharedPreferences d = context.getSharedPreferences("device_data_" + i, 0);
                    d.edit().clear().commit();
                }
                ConnectionTaskFragment.deviceCount = l.size();
                l.clear();
            }
        }
        return result;
    }

    public void setCreditoResiduo(final String value) {
        Runnable r = new Runnable (){
            public void run()
            {
                ConnectionTaskFragment.zoneModel.remainingCredit = value;
            }
        };
        handler.post(r);
    }

    public void setMemAllarmi(int value) {
        final int _value = value;
        Runnable r = new Runnable (){
            public void run()
            {
                // Each icon setter converts the code with fromCode and redraws only its own icon,
                // and only on the home screen's first page when not suspended.
                ConnectionTaskFragment.zoneModel.memoryIcon = MemoryAlarmIcon.fromCode(_value);

                if (!suspended) {
                    if (ConnectionTaskFragment.currentListType == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 0) {
                        activity.homeFragment.updateMemAlarmIcon(null);
                    }
                }
            }
        };
        handler.post(r);
    }

    public void setZoneEscluse(int value) {
        final int _value = value;
        Runnable r = new Runnable (){
            public void run()
            {
                ConnectionTaskFragment.zoneModel.excludedIcon = ExcludedZonesIcon.fromCode(_value);

                if (!suspended) {
                    if (ConnectionTaskFragment.currentListType == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 0) {
                        activity.homeFragment.updateExcludedZonesIcon(null);
                    }
                }
            }
        };
        handler.post(r);
    }

    public void setDispDisabilitati(int value) {
        final int _value = value;
        Runnable r = new Runnable (){
            public void run()
            {
                ConnectionTaskFragment.zoneModel.disabledIcon = DisabledDevicesIcon.fromCode(_value);

                if (!suspended) {
                    if (ConnectionTaskFragment.currentListType == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 0) {
                        activity.homeFragment.updateDisabledZonesIcon(null);
                    }
                }
            }
        };
        handler.post(r);
    }

    public void setManutenzione(int value) {
        final int _value = value;
        Runnable r = new Runnable (){
            public void run()
            {
                ConnectionTaskFragment.zoneModel.maintenanceIcon = MaintenanceIcon.fromCode(_value);

                if (!suspended) {
                    if (ConnectionTaskFragment.currentListType == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 0) {
                        activity.homeFragment.updateMaintenanceIcon(null);
                    }
                }
            }
        };
        handler.post(r);
    }

    public void setRichAssistenza(int value) {
        final int _value = value;
        Runnable r = new Runnable (){
            public void run()
            {
                // Skipped for the same package name that skips anomalies.
                if (context.getPackageName().equals("com.syvoria.unica02"))
                    return;

                ConnectionTaskFragment.zoneModel.assistanceIcon = AssistanceIcon.fromCode(_value);

                if (!suspended) {
                     if (ConnectionTaskFragment.currentListType == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 0) {
                            activity.homeFragment.updateAssistanceIcon(null);
                    }
                }
            }
        };
        handler.post(r);
    }

    public void setMessaggi(int value) {
        final int _value = value;
        Runnable r = new Runnable (){
            public void run()
            {
                ConnectionTaskFragment.zoneModel.messagesIcon = MessagesIcon.fromCode(_value);

                if (!suspended) {
                    if (ConnectionTaskFragment.currentListType == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 0) {
                        activity.homeFragment.updateMessagesIcon(null);
                    }
                }
            }
        };
        handler.post(r);
    }

    public void setPresenzaRete(int value) {
        final int _value = value;
        Runnable r = new Runnable (){
            public void run()
            {
                ConnectionTaskFragment.zoneModel.powerState = PowerState.fromCode(_value);

                if (!suspended) {
                    if (ConnectionTaskFragment.currentListType == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 0) {
                            activity.homeFragment.updatePowerIcon(null);
                    }
                }
            }
        };
        handler.post(r);
    }

    public void setLivelloBatteria(int value) {
        final int _value = value;
        Runnable r = new Runnable (){
            public void run()
            {
                // Same pattern: the battery code is stored, then only the battery icon is redrawn
                // on the home screen's first page.
                ConnectionTaskFragment.zoneModel.batteryLevel = BatteryLevel.fromCode(_value);

                if (!suspended) {
                    if (ConnectionTaskFragment.currentListType == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 0) {
                        activity.homeFragment.updateBatteryIcon(null);
                    }
                }
            }
        };
        handler.post(r);
    }

    public void setStatoGsm(int value) {
        final int _value = value;
        Runnable r = new Runnable (){
            public void run()
            {
                ConnectionTaskFragment.zoneModel.gsmLevel = GsmIcon.fromCode(_value);

                if (!suspended) {
                    if (ConnectionTaskFragment.currentListType == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 0) {
                        activity.homeFragment.updateGsmIcon(null);
                    }
                }
            }
        };
        handler.post(r);
    }

    public void setImgSize(int id, int size) {
        final int _size = size;
        Runnable r = new Runnable (){
            public void run()
            {
                // The id is not used, and the total is applied only while the photo screen is
                // showing.
                if (ConnectionTaskFragment.currentListType == Screen.PHOTO)
                    activity.photoFragment.setDownloadTotal(_size);
            }
        };
        handler.post(r);
    }

    public void setImagePercentage(int percentage) {
        final int _percentage = percentage;
        Runnable r = new Runnable (){
            public void run()
            {
                // Progress is added to the photo screen's counter and dropped on any other screen.
                if (ConnectionTaskFragment.currentListType == Screen.PHOTO)
                    activity.photoFragment.addDownloadProgress(_percentage);
            }
        };
        handler.post(r);
    }

    public void setImmagineDatiReady(int id) {
        final int _id = id;
        Runnable r = new Runnable (){
            public void run()
            {
                 // pendingPage is cleared before navigating, so a later disconnect timeout no
                 // longer treats the page as pending.
                 pendingPage = 0;
                 activity.navigate(Screen.PHOTO, _id);
            }
        };
        handler.post(r);
    }

    public void setForzaIns(int eventId, int timeStamp) {
        final int _eventId = eventId;
        final int _timeStamp = timeStamp;
        Runnable r = new Runnable (){
            public void run()
            {
                // Clearing lastSelected keeps setAreaStato from reporting a command outcome. The
                // 1-based event id is turned into a 0-based navigation argument.
                ConnectionTaskFragment.lastSelected = -1;
                ConnectionTaskFragment.forceInsSeconds = _timeStamp;

                if (!suspended) {
                    activity.navigate(Screen.FORCE_INS, _eventId - 1);
                }
            }
        };
        handler.post(r);
    }

    public void setMotoriNome(int id, final String value) {
        final int _id = id;
        Runnable r = new Runnable (){
            public void run()
            {
                // An id of 0 or below is ignored; the same rule holds for the smoke and
                // programmed-event names below.
                if (_id > 0) {
                    ConnectionTaskFragment.zoneModel.setMotorName(_id, value);
                }
            }
        };
        handler.post(r);
    }

    public void setFumogenoNome(int id, final String value) {
        final int _id = id;
        Runnable r = new Runnable (){
            public void run()
            {
                if (_id > 0) {
                    ConnectionTaskFragment.zoneModel.setSmokeName(_id, value);
                }
            }
        };
        handler.post(r);
    }

    public void setEvProgNome(int id, final String value) {
        final int _id = id;
        Runnable r = new Runnable (){
            public void run()
            {
                if (_id > 0) {
                    ConnectionTaskFragment.zoneModel.setProgEventName(_id, value);
                }
            }
        };
        handler.post(r);
    }

    public void setStoricoImmagini(int id, final int i) {
        final int _id = id;
        final int _i = i;
        Runnable r = new Runnable (){
            public void run()
            {
                // Every entry among the first eventCount logs whose number equals id gets this
                // type, so duplicate numbers are all marked.
                for (int j = 0; j < ConnectionTaskFragment.zoneModel.eventCount; j++) {
                    if (_id == ConnectionTaskFragment.zoneModel.logs.get(j).number) {
                        ConnectionTaskFragment.zoneModel.logs.get(j).type = _i;
                    }
                }
            }
        };
        handler.post(r);
    }

    public void setStoricoImmaginiEnd() {
        Runnable r = new Runnable (){
            public void run()
            {
                // If the model is ready, the history view is refreshed. Otherwise the app moves to
                // the history screen, unless the model is busy.
                if (ConnectionTaskFragment.zoneModel.ready) {
                    activity.refreshHistory();
                } else {
                    if (!ConnectionTaskFragment.zoneModel.busy) {
                        activity.hideProgress();
                        activity.navigate(Screen.HIS_EVENT, -1);
                    }
                }
            }
        };
        handler.post(r);
    }

    public void setStoricoLinea(final int id, final String value) {
        final int _id = id;
        final String _value = value;
        Runnable r = new Runnable (){
            public void run()
            {
                // Capped at 200 entries. Entries are reused in place, so logs must already hold an
                // entry at eventCount.
                if (ConnectionTaskFragment.zoneModel.eventCount < 200) {
                    int index = 0;
                    ConnectionTaskFragment.zoneModel.logs.get(ConnectionTaskFragment.zoneModel.eventCount).date = "";
                    ConnectionTaskFragment.zoneModel.logs.get(ConnectionTaskFragment.zoneModel.eventCount).time = "";
                    ConnectionTaskFragment.zoneModel.logs.get(ConnectionTaskFragment.zoneModel.eventCount).source = "";
                    ConnectionTaskFragment.zoneModel.logs.get(ConnectionTaskFragment.zoneModel.eventCount).text = "";
                    ConnectionTaskFragment.zoneModel.logs.get(ConnectionTaskFragment.zoneModel.eventCount).number = _id;
                    // Tab-separated fields fill date, time, source and text in that order, and
                    // missing fields stay "". For example, "A\tB\tC\tD\tE" gives date A, time B,
                    // source C and text D.
                    String parts[] = _value.split("\t");
                    for (String part: parts) {
                        switch (index) {
                            case 0:
                                ConnectionTaskFragment.zoneModel.logs.get(ConnectionTaskFragment.zoneModel.eventCount).date = part;
                                break;
                            case 1:
                                ConnectionTaskFragment.zoneModel.logs.get(ConnectionTaskFragment.zoneModel.eventCount).time = part;
                                break;
                            case 2:
                                ConnectionTaskFragment.zoneModel.logs.get(ConnectionTaskFragment.zoneModel.eventCount).source = part;
                                break;
                            case 3:
                                ConnectionTaskFragment.zoneModel.logs.get(ConnectionTaskFragment.zoneModel.eventCount).text = part;
                                break;
                            // The default case continues without advancing index, so a fifth and
                            // any later parts are ignored.
                            default:
                                continue;
                        }
                        index++;
                    }
                    ConnectionTaskFragment.zoneModel.eventCount++;
                }
            }
        };
        handler.post(r);
    }

    public void setStoricoLineaEnd(final int cur) {
        Runnable r = new Runnable (){
            public void run()
            {
                // cur is not used; the notice appears only when the cap of 200 has been reached
                // exactly.
                if (ConnectionTaskFragment.zoneModel.eventCount == 200) {
                    Toast.makeText(context, R.string.maxEvent, Toast.LENGTH_SHORT).show();
                }
            }
        };
        handler.post(r);
    }

    public void setConnessione(int value) {
        final int _value = value;
            Runnable r = new Runnable (){
                public void run()
                {
                    // Same pattern as the other status icons, but redraws the connection icon.
                    ConnectionTaskFragment.zoneModel.connectionIcon = ConnectionIcon.fromCode(_value);

                    if (!suspended) {
                        if (ConnectionTaskFragment.currentListType == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 0) {
                            activity.homeFragment.updateConnectionIcon(null);
                        }
                    }
                }
            };
            handler.post(r);
    }

    public void saveTokenString(int index, String s) {
        final int cellIndex = index;
        final String cellValue = s;
        // Posted so that activity.saveToken runs on the handler thread; showUsPw uses it to clear
        // all 50 slots.
        handler.post(new Runnable() {
            public void run() {
                activity.saveToken(cellIndex, cellValue);
            }
        });
    }

    /**
     * The direct buffer is sized by the char count and filled with ISO-8859-1 bytes, one per char;
     * unmappable chars become '?', so the sizes match. Position is reset to 0; for example, "abc"
     * gives 3 bytes at position 0.
     */
    public ByteBuffer jstrToC (String s)
    {
        ByteBuffer bb = ByteBuffer.allocateDirect (s.length());

        try {
            bb.put (s.getBytes ("ISO-8859-1"));
        }
        catch (UnsupportedEncodingException e) {
        }
        bb.position (0);
        return (bb);
    }

}
