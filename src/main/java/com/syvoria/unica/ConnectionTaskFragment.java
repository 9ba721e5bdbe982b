/*
 * Holds the app's connection state in static fields so other screens can read it, and drives the
 * connection worker thread and a retained fragment. onAttach must run before onCreate, since
 * onCreate reads the host through callbacks to get the files directory and the main activity.
 * onCreate builds the shared stores and the Connect object, and fills them from the fragment
 * arguments. The expected order is startWorker, then connect, then disconnect, then stopWorker.
 * The worker thread signals back through setWorkerReady and setWorkerRunning, and the connection
 * code moves connectionState between isConnecting, isConnected, isDisconnecting and
 * isNotConnected.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.widget.Toast;

import com.syvoria.common.ResourceLookup;
import com.syvoria.mysentinel.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

/**
 * Fragment che racchiude il thread di connessione e permette di mantenere
 * persistenti i dati <code>Connect</code> e <code>MessageStorage</code>
 * indipendentemente dalla Activit&agrave;
 *
 * @see Connect
 * @see MessageStorage
 */
@SuppressWarnings("unused")
public class ConnectionTaskFragment extends android.support.v4.app.Fragment
{
    public static String emptyText = "";

    public static int SIZE_SENSOR_LIST;

    public static boolean isUserCodeAlreadySet;

    public static int SIZE_OUTPUT_LIST;

    public static String deviceModel = "";

    /**
     * Filled in onCreate; keys are the numeric cloud error codes and values are string resource
     * ids to show for them.
     */
    static SparseIntArray errorMessageMap;

    static Connect connection;

    static MessageStorage inputStore;

    static PanelState zoneModel;

    static SettingsHolder alarmStore;

    static StatusText commandQueue;

    static PopupParams popupParams;

    static CredentialsHolder dataCache;

    /**
     * Created in onCreate with 50 slots, the same count as the saved device preference files, and
     * each slot starts as an empty string.
     */
    static String[] deviceUsers;

    static String[] devicePasswords;

    /** path of the app files directory, ending with a separator */
    static String filesDirPath;

    static int selectedIndex;

    static long forceInsSeconds;

    static boolean needHttpSetup;

    static boolean isTunnelPending;

    static int errorCounter;

    static int lastSelected;

    static boolean outAlarm;

    static AppEnums.Screen currentListType;

    static int zoneId;

    static int objectId;

    static int selectedType;

    static int photoCount;

    static int infoTabPosition;

    static int portLimit;

    static String label;

    static String currentWifi;

    static int fileRequested;

    static int errorRetries;

    static String lastCommand;

    static String historyBatchSize;

    static com.syvoria.unica.SavedState buttons = new com.syvoria.unica.SavedState();

    static int deviceIndex = -1, editIndex = -1, deviceCount, cloudDeviceIndex, photoPage = -1, downloadTotal, downloadReceived;

    static boolean ready, initialized, updateEnabled, hasDevice;

    /**
     * Must be implemented by the host activity; onAttach casts the context to it and rethrows a
     * ClassCastException naming the activity if it does not.
     */
    public interface TaskCallbacks
    {
        void showProgress(String msgText, int progStyle, boolean indet, int progressType, int value);
        File getFilesDir();
        MainActivity getMainActivity();
    }

    /**
     * Volatile because disconnect() polls it in a sleep loop while another thread is expected to
     * move it off isDisconnecting, so writes must be visible across threads.
     */
    private volatile AppEnums.ConnectionState connectionState;

    /**
     * Returns a new list each call, keeping the order of zoneModel.outputs; the model itself is
     * not changed, and no match gives an empty list.
     */
    public static ArrayList<PanelState.ControlEntry> filterItemsByType(final PanelState.OutputType type_filtered)
    {
        ArrayList<PanelState.ControlEntry> items = new ArrayList<>();

        for (int i = 0; i < zoneModel.outputs.size(); i++)
        {
            if (zoneModel.outputs.get(i).outputType == type_filtered)
                items.add(zoneModel.outputs.get(i));
        }

        return items;
    }

	/**
	 * Stores the current selection; when the id is not negative, the matching
	 * entry of the panel (among the first 200) provides the selected value.
	 */
	static void selectObject(final int id, final int position, final int type, final String name)
	{
		// Stays 1 when the id is negative or no log entry matches it.
		photoCount = 1;
		zoneId = position;
		selectedType = type;
		objectId = id;
		label = name;

		if (objectId < 0)
			return;

		// Reads logs by index up to 199 until a match, so logs must hold an entry at every index
		// reached before the match.
		for (int i = 0; i < 200; i++)
		{
			if (objectId == zoneModel.logs.get(i).number)
			{
				photoCount = zoneModel.logs.get(i).type;
				break;
			}
		}
	}


	/* CONSTRUCTOR --------------------------------------- */

	public ConnectionTaskFragment() {}


	public void setConnectionState(AppEnums.ConnectionState state) { connectionState = state; }

	public void setWorkerReady(boolean flag) { workerReady = flag; }

	/**
	 * Clears pending ack timeouts, then asks the panel to disconnect and waits for the state to
	 * leave isDisconnecting, forcing a local disconnect if it does not.
	 */
	public void disconnect()
	{
		/* clear pending packets ACK */
		connection.handler.removeCallbacks(connection.timeoutTask);
		// Counts finished 500 ms waits: i rises 0 to 4 over four sleeps, and the fifth sleep
		// forces the local disconnect, about 2.5 s in all.
		int i = 0;
		connection.retryCount = 0;

		if(connectionState == AppEnums.ConnectionState.isConnected || connectionState == AppEnums.ConnectionState.isConnecting) /* if connected or connecting, ... */
		{
			connectionState = AppEnums.ConnectionState.isDisconnecting; /* change connectivity state */

			connection.reqDisconn();

			while(connectionState == AppEnums.ConnectionState.isDisconnecting) /* while disconnecting, ... */
			{
				try
				{
					Thread.sleep(500);

					if(i < 4)
						i++;
					else /* if reached the limit, locally disconnect; */
					{
						connection.jDisconnect();
						connectionState = AppEnums.ConnectionState.isNotConnected;

						if (callbacks != null)
							callbacks.getMainActivity().closeTunnel();

						// This early return skips the final removeCallbacksAndMessages below.
						return;
					}
				}
				catch (final InterruptedException e) {}
			}
		}
		else
		{
			if (callbacks != null)
				callbacks.getMainActivity().closeTunnel();
		}

		// Drops every remaining callback and message on the connection handler, reached after a
		// normal disconnect or when not connected.
		connection.handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Runs connection.intMain on a new thread and blocks the caller until that code calls
	 * setWorkerReady(true).
	 */
	public void startWorker()
	{
		try
		{
			setWorkerReady(false);

			final Runnable r = new Runnable()
			{
				public void run() { connection.intMain(); }
			};

			workerThread = new Thread(r);
			workerThread.start();

			int i = 0;

			while(!workerReady) /* while thread is not started, ... */
			{
				Thread.sleep(50); /* wait 50 ms until the worker is ready */

				// Twenty increments plus one more sleep mean about 21 × 50 ms, roughly 1.05 s,
				// before the timeout is thrown and caught below.
				if(i < 20) i++;
				else throw new Exception("Thread creation timeout");
			}

			workerRunning = true;
		}
		catch (final Exception e)
		{
			// error creating the thread, close activity
			Toast.makeText(getActivity().getApplicationContext(), getActivity().getString(R.string.sms_generic_fail) + " 1", Toast.LENGTH_SHORT).show();
            // On any failure the worker is marked not ready and the host activity is closed, so
            // connect must not be reached afterwards.
            setWorkerReady(false);
			getActivity().finish(); /* end activity */
		}
	}

	/**
	 * Waits for the worker to call setWorkerRunning(false) after stopThread; after about 21 × 500
	 * ms (10.5 s) it interrupts the thread and marks it stopped itself.
	 */
	public void stopWorker()
	{
		if(workerRunning)
		{
			connection.stopThread(); /* stop connection thread loop */

			/* wait until thread has stopped */
			for(int i = 0; workerRunning;)
			{
				try
				{
					Thread.sleep(500);

					if(i < 20) i++;
					else
					{
						workerThread.interrupt();
						workerRunning = false;
						break;
					}
				}
				catch (final InterruptedException e) {}
			}
		}
	}

    //OUTPUT LIST: sort outputs list
	public void sortItems()
	{
		// Rebuilds zoneModel.outputs as four groups: enabled OUT entries, then EVPROG, MOTOR and
		// SMOKEGEN, each ordered by ascending outputIndex.
		final ArrayList<PanelState.ControlEntry> memoList = new ArrayList<>(), evProgList = new ArrayList<>(),
				smokeList = new ArrayList<>(), motorList = new ArrayList<>();

		for(int i = 0; i < zoneModel.outputs.size(); i++)
		{
			switch (zoneModel.outputs.get(i).outputType)
			{
				case MOTOR:
					motorList.add(zoneModel.outputs.get(i));
					break;
				case EVPROG:
					evProgList.add(zoneModel.outputs.get(i));
					break;
                case OUT:
                    // OUT entries that are not enabled are dropped from the rebuilt list.
                    if (zoneModel.outputs.get(i).enableState == PanelState.OutputEnable.OUT_ENABLE_YES)
						memoList.add(zoneModel.outputs.get(i));
                    break;
				case SMOKEGEN:
					smokeList.add(zoneModel.outputs.get(i));
					break;
				// Entries of any other type are also dropped, because the list is cleared and only
				// the four groups are added back.
				default:
					break;
		    }
		}

		zoneModel.outputs.clear();

		Collections.sort(memoList, new Comparator<PanelState.ControlEntry>()
		{
			public int compare(final PanelState.ControlEntry p1, final PanelState.ControlEntry p2) { return p1.outputIndex - p2.outputIndex; }
		});
		Collections.sort(evProgList, new Comparator<PanelState.ControlEntry>()
		{

			public int compare(final PanelState.ControlEntry p1, final PanelState.ControlEntry p2) { return p1.outputIndex - p2.outputIndex; }
		});
		Collections.sort(smokeList, new Comparator<PanelState.ControlEntry>()
		{
			public int compare(final PanelState.ControlEntry p1, final PanelState.ControlEntry p2) { return p1.outputIndex - p2.outputIndex; }
		});
		Collections.sort(motorList, new Comparator<PanelState.ControlEntry>()
		{
			public int compare(final PanelState.ControlEntry p1, final PanelState.ControlEntry p2) { return p1.outputIndex - p2.outputIndex; }
		});

		zoneModel.outputs.addAll(memoList);
		zoneModel.outputs.addAll(evProgList);
		zoneModel.outputs.addAll(motorList);
		zoneModel.outputs.addAll(smokeList);
	}

    public void setWorkerRunning(final boolean b) { workerRunning = b; }

    /**
     * User and password longer than 31 characters are refused with a toast and no request is sent.
     */
    public void connect(final boolean usermsg)
    {
		if(connection.User.length() > 31)
			Toast.makeText(getActivity().getApplicationContext(), getActivity().getString(R.string.errDisconnFailed), Toast.LENGTH_SHORT).show();
		else
		{
			if(connection.Passwd.length() > 31)
				Toast.makeText(getActivity().getApplicationContext(), getActivity().getString(R.string.errDisconnFailed), Toast.LENGTH_SHORT).show();
			else
			{
                final int msgid;
				// With retryCount 2, the text is the reconnection string followed by " 2/5"; with
				// retryCount 0 it is the plain waiting text.
				if(connection.retryCount > 0)
					msgid = R.string.waitingReConnection;
				else
					msgid = R.string.waitingConnection;
                final String msg;
                // With deviceCount 2 the text is the reconnection string followed by " 2/5". On a
                // first attempt no editIndex is added.
                msg = getString(msgid) + (connection.retryCount > 0 ? " " + connection.retryCount + "/5" : "");

				// prepare for connection and show prompt
				selectedIndex = -1;
				lastSelected = -1;
                connectionState = AppEnums.ConnectionState.isConnecting;

                // When usermsg is true, no progress prompt is shown.
                if (!usermsg)
                    callbacks.showProgress(msg, 0, false, 3, 0);

                /* log in encoding, encode password n' user name */
				connection.UserBB = connection.jstrToC(connection.User);
				connection.PasswdBB = connection.jstrToC(connection.Passwd);

                connection.reqConn();
			}
		}
    }

    /**
     * Set in onAttach and cleared in onDetach; disconnect checks it for null, but connect and
     * onCreate use it directly.
     */
    private TaskCallbacks callbacks;

	@Override
	public void onAttach(final Context context)
	{
		super.onAttach(context);

		if (context instanceof Activity)
		{
			final Activity activity = (Activity) context;

			try
			{
				callbacks = (TaskCallbacks) activity;
			}
			catch (final ClassCastException e)
			{
				throw new ClassCastException(activity.toString() + " must implement TaskCallbacks");
			}
		}
	}

	/**
	 * Inizializza `Connect`, `PanelState` e `MessageStorage`
	 * alla creazione del fragment
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		String pref_model;
		// Scans the preference files device_data_0 to device_data_49; empty files are skipped.
		for(int i = 0; i < 50; i++)
		{
			final String db_name = "device_data_" + i;
			final SharedPreferences prefs = getActivity().getSharedPreferences(db_name, Context.MODE_PRIVATE);
			final Map<?, ?> shared_prefs = prefs.getAll();
			if (!shared_prefs.isEmpty())
			{
				// a saved model not among the known ones is reset to Unica
				pref_model = prefs.getString(getString(R.string.keyModel), "");
				// A model in this accepted set is left as it is.
				if (ResourceLookup.areEqual(pref_model,"Unica") || ResourceLookup.areEqual(pref_model,"One") ||
                        ResourceLookup.areEqual(pref_model, "SELENE") || ResourceLookup.areEqual(pref_model, "VEGA/HUB") ||
                        ResourceLookup.areEqual(pref_model, "Dogma") || ResourceLookup.areEqual(pref_model, "Unknown"))
					continue;

                pref_model = "Unica";
				// update file saved device
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putString(getString(R.string.keyModel), pref_model);
				// commit writes synchronously, so the corrected model is stored before the rest of
				// onCreate runs.
				editor.commit();
			}
		}

		// A retained fragment is kept across configuration changes instead of being recreated, so
		// the worker thread and state survive a rotation.
		setRetainInstance(true);

		lastSelected = -1;
		fileRequested = 0;
		selectedIndex = -1;
		historyBatchSize = Integer.toString(10);
		isUserCodeAlreadySet = false;
		outAlarm = false;

		// The path ends with a separator so file names can be appended directly.
		filesDirPath = callbacks.getFilesDir().getAbsolutePath() + File.separator;
		final File dir = new File(filesDirPath);
		// If the directory cannot be created, the activity is finished before the stores and
		// Connect are built, so those static fields stay as they were.
		if (!dir.exists() && !dir.mkdir())
		{
			Toast.makeText(getActivity().getApplicationContext(), R.string.noDir, Toast.LENGTH_SHORT).show();
			getActivity().finish();
			return;
		}

		deviceUsers = new String[50];
		devicePasswords = new String[50];
		for(int i = 0; i < 50; i++)
		{
			deviceUsers[i] = "";
			devicePasswords[i] = "";
		}

		workerRunning = false;
        connectionState = AppEnums.ConnectionState.isNotConnected;

		zoneModel = new PanelState();
		alarmStore = new SettingsHolder();
		inputStore = new MessageStorage();
		commandQueue = new StatusText();
		// Built after the stores; the argument values below overwrite its code, ip, user and
		// password.
		connection = new Connect(getActivity().getApplicationContext(), callbacks.getMainActivity());

		final Bundle args = getArguments();
		if (args != null)
		{
			// Without arguments, the fields keep whatever Connect sets; a missing code key gives
			// 0.
			connection.Code = args.getInt("code", 0);
			connection.Ip = args.getString("ip");
			connection.User = args.getString("user");
			connection.Passwd = args.getString("password");
		}

		// setup vettore codici di errori
        errorMessageMap = new SparseIntArray();

		// cloud server communication errors
        errorMessageMap.put(400, R.string.err_cloud_json);
        errorMessageMap.put(401, R.string.err_cloud_missing_field);
        errorMessageMap.put(402, R.string.err_cloud_not_valid_value);
        errorMessageMap.put(403, R.string.err_cloud_null_field);
        errorMessageMap.put(420, R.string.err_cloud_unknown_panel);
        errorMessageMap.put(421, R.string.err_cloud_unknown_app);
        errorMessageMap.put(422, R.string.err_cloud_unknown_object);
        errorMessageMap.put(430, R.string.err_cloud_unknown_user);
        errorMessageMap.put(431, R.string.err_cloud_wrong_password);
        errorMessageMap.put(432, R.string.err_cloud_unauthorized_user);
        errorMessageMap.put(433, R.string.err_cloud_expired_otp);
        errorMessageMap.put(434, R.string.err_cloud_invalid_otp);
        errorMessageMap.put(435, R.string.err_cloud_unauthorized_device);
        errorMessageMap.put(440, R.string.err_cloud_incorrect_sequence);
        errorMessageMap.put(441, R.string.err_cloud_allocated_resource);
        errorMessageMap.put(500, R.string.err_cloud_internal_server_error);
        errorMessageMap.put(501, R.string.err_cloud_not_enough_resource);
        errorMessageMap.put(502, R.string.err_cloud_unavailable_service);
	}

	/**
	 * Thread that manages connections
	 */
	private Thread workerThread;

	/**
	 * Handshake flags with the worker thread: startWorker waits on workerReady, and stopWorker
	 * waits for workerRunning to become false.
	 */
	private volatile boolean
			workerReady, /* ready to start, set when the worker task is created */
			workerRunning; /* started */

	@Override
	public void onDetach()
	{
		super.onDetach();

		// Later calls that go through callbacks, such as disconnect, skip the tunnel close while
		// detached.
		callbacks = null; // releases the callbacks
	}


	/**
	 * Metodo di controllo della connettivit&agrave; con la centrale
	 *
	 * @return valore informativo dello stato corrente
	 */
	public AppEnums.ConnectionState getConnectionState()
	{
		return connectionState;
	}
}
