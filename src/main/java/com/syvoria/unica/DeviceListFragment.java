package com.syvoria.unica;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvoria.common.ResourceLookup;
import com.syvoria.mysentinel.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * Lists up to 50 stored devices, one preference file per slot named "device_data_<index>". A long
 * press opens an edit, OTP and delete menu. Deletion shifts later slots down so stored slots stay
 * contiguous from 0.
 */
public class DeviceListFragment extends android.support.v4.app.ListFragment {

	private ArrayList<DeviceItem> devices = new ArrayList<DeviceItem>();
	/**
	 * Row model: icon resource, title (the friendly name) and the composed description line.
	 */
	private class DeviceItem {
		public int iconRes;
		public String text1;
		public String text2;

		public DeviceItem(final int anIconRes, final String someText,
				final String someText2) {
			iconRes = anIconRes;
			text1 = someText;
		text2 = someText2;
	}
	}

	/**
	 * Rows are reused through a ViewHolder kept in the row tag. data is the same list handed to
	 * super, so refilling devices in place is seen by both.
	 */
	private class DeviceAdapter extends ArrayAdapter<DeviceItem> {

		int layoutResourceId;
		Context context;
		ArrayList<DeviceItem> data;

		public DeviceAdapter(Context ctx, int aLayoutResourceId,
				ArrayList<DeviceItem> someDevices) {
			super(ctx, aLayoutResourceId, someDevices);
			layoutResourceId = aLayoutResourceId;
			context = ctx;
			data = someDevices;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ViewHolder holder = null;

			if (row == null) {
				// The context must be an Activity; any other Context throws ClassCastException
				// here.
				LayoutInflater inflater = ((Activity) context)
						.getLayoutInflater();
				row = inflater.inflate(layoutResourceId, parent, false);

				holder = new ViewHolder();
				holder.imgIcon = (ImageView) row.findViewById(R.id.imageLabel);
				holder.txtTitle = (TextView) row.findViewById(R.id.firstLine);
				holder.text2 = (TextView) row.findViewById(R.id.secondLine);

				// The tag lets recycled rows skip the findViewById lookups in the else branch.
				row.setTag(holder);
			}

			else {
				holder = (ViewHolder) row.getTag();
			}

			DeviceItem item = data.get(position);
			holder.txtTitle.setText(item.text1);
			holder.text2.setText(item.text2);
			holder.imgIcon.setImageResource(item.iconRes);

			return row;
		}

		class ViewHolder {
			ImageView imgIcon;
			TextView txtTitle;
			TextView text2;
		}
	}
	
	

/**
 * Copies entries whose value is String, Integer, Long, Float or Boolean; any other value type is
 * skipped without notice. Nothing is committed here; the caller owns the editor.
 */
public static void copyAll(SharedPreferences from, SharedPreferences.Editor to) {
    for(Map.Entry<String,?> entry : from.getAll().entrySet()) {
    	Object v = entry.getValue();
        String key = entry.getKey();
        if(v instanceof String)
            to.putString(key, ((String) v));
        else if(v instanceof Integer)
            to.putInt(key, ((Integer) v));
        else if(v instanceof Long)
            to.putLong(key, ((Long) v));
        else if(v instanceof Float)
            to.putFloat(key, ((Float) v));
        else if(v instanceof Boolean)
            to.putBoolean(key, ((Boolean) v));
    }
}

public static void copyPreferences(SharedPreferences from, SharedPreferences to) {
	copyPreferences(from, to, true);
}
/**
 * With clear set, keys found only in the destination are dropped, so it ends up holding exactly
 * the supported entries of the source. commit() writes synchronously, so the next read sees the
 * copy.
 */
private static void copyPreferences(SharedPreferences from, SharedPreferences to, boolean clear) {
	SharedPreferences.Editor toEditor = to.edit();
	if(clear) toEditor.clear();
	copyAll(from, toEditor);
	toEditor.commit();
}

public interface DeviceListListener {

	/**
	 * Called when the device at the given list position is selected
	 * @param theDeviceNumber the index of the selected device
	 */
	public void onConnectRequested(int theDeviceNumber);

	public void onBackPressed();

	/**
	 * Get the current connection state
	 * @return the current connection state
	 */
	public AppEnums.ConnectionState getConnectionState();
	
	/**
	 * Navigate to a given screen
	 * @param theScreen the Screen to navigate to
	 * @param returnToDeviceList navigation flag, 0 or 1
	 */
	public void navigate(final AppEnums.Screen theScreen, final int returnToDeviceList);

	/**
	 * Called when a device in the list is long clicked while updates are enabled
	 */
	public void onDeviceLongClick();
	
	/**
	 * Called when the empty list text is clicked
	 */
	public void onEmptyListClick();

	/**
	 * Request an action to delete the device at the given index
	 * @param theDevice the index of the panel to delete
	 */
	public void deleteDevice(int theDevice);

	/**
	 * Called after a device has been deleted while updates are enabled
	 */
	public void onDeviceDeleted();

	/**
	 * Request the OTP update for the device with a given index
	 * @param theDeviceNumber the index of the panel that is requesting the OTP update
	 */
	public void requestOtp(int theDeviceNumber);
}

private DeviceListListener listener;
/**
 * Filled by loadDevices for slots 0..49; removeDevice reads it, so loadDevices must have run
 * before a deletion.
 */
private SharedPreferences[] devicePrefs = new SharedPreferences[50];



@Override
public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState){
	View view = inflater.inflate(R.layout.headlines_list_fragment, container, false);	
	TextView initiallyHiddenTv = (TextView) view.findViewById( android.R.id.empty );
	// From the settings screen the click first backs out, then the empty-list click is always
	// reported.
	initiallyHiddenTv.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View clickedView) {
			if(ConnectionTaskFragment.currentListType == AppEnums.Screen.SETTINGS && listener != null)
				listener.onBackPressed();
			if(listener != null)
				listener.onEmptyListClick();
		}
	});
    return view;
}

@Override
public void onAttach(Context activity){

	super.onAttach(activity);
	// Only an Activity is adopted as listener; any other context leaves listener null.
	if(activity instanceof Activity){
		Activity a = (Activity) activity;
		try{
			listener = (DeviceListListener) a;
		}catch(ClassCastException e){
			throw new ClassCastException(a.toString()+" must implement OnHeadlineSelectedListener");
		}
	}
}


@Override
public void onCreate(final Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);
	// Devices are loaded before the adapter is built, so the first layout already shows the stored
	// slots.
	loadDevices();

	ListAdapter adapter =
		new DeviceAdapter(getActivity(),
				R.layout.headlines_list_item, devices);

	setListAdapter(adapter);

}

@SuppressWarnings("unused")
@Override
public void onListItemClick(ListView l, View v, int position, long id){
	//Selezionato un item dalla lista, svegliamo l'activity principale.
	if(listener.getConnectionState() == AppEnums.ConnectionState.isConnecting || ConnectionTaskFragment.emptyText.length() > 0) { 
		Toast.makeText(getActivity(), getString(R.string.waitConnectTermination), Toast.LENGTH_LONG).show();
		return;
	}
	
	if(ConnectionTaskFragment.currentListType != AppEnums.Screen.NEW_EDIT_DEVICE && ConnectionTaskFragment.currentListType != AppEnums.Screen.SETTINGS) {
		ConnectionTaskFragment.initialized = false;		
		// The list position is passed as the slot number, which matches only while slots from 0
		// upward are all listed with no gaps.
		listener.onConnectRequested(position);
	} else if(listener != null){
		listener.onBackPressed();
	}
}

/**
 * adapter.clear() empties the same list loadDevices refills. The notify comes after the reload so
 * the view redraws once. With no adapter set, only the list is reloaded.
 */
public void refreshList() {
	ArrayAdapter<?> adapter = (ArrayAdapter<?>) getListAdapter();
	if(adapter != null)
		adapter.clear();

	loadDevices();
	
	if(adapter != null)
		adapter.notifyDataSetChanged();

}
/**
 * Rebuilds devices from slots 0..49, skipping empty preference files. Returns with an empty list
 * if deviceUsers or getActivity() is null. Ends by storing the count in deviceCount, which is read as the
 * number of stored devices.
 */
private void loadDevices() {
	String prefName, devFriendlyName, devLocation,
		devIpOrPhoneNumber, devColor, unicaIp,
		devCommunicationName, devSavedUser;
	Boolean devNotifications;
	if(devices != null)
		devices.clear();

	if(ConnectionTaskFragment.deviceUsers == null || getActivity() == null)
		return;

	for(int i = 0; i < 50; i++) {

		int deviceDrawable;
		StringBuilder devDescriptionSb;
		String deviceDescription = "";
		String tmpModelName;
		prefName = "device_data_" + i;
		devicePrefs[i] = getActivity()
				.getSharedPreferences(prefName, Activity.MODE_PRIVATE);

		if (!devicePrefs[i].getAll().isEmpty()) {

			// The slot being edited shows the unsaved inputStore values and never the notification
			// icon. While ConnectionTaskFragment.ready is set, that slot is left out of the list.
			if(i == ConnectionTaskFragment.deviceIndex && ConnectionTaskFragment.currentListType == AppEnums.Screen.NEW_EDIT_DEVICE ) {
				if(ConnectionTaskFragment.ready)	continue;

				tmpModelName = ConnectionTaskFragment.inputStore.model;
				devFriendlyName = ConnectionTaskFragment.inputStore.deviceName;
				devLocation = ConnectionTaskFragment.inputStore.location;
				devCommunicationName = ConnectionTaskFragment.inputStore.communication;
				devColor = ConnectionTaskFragment.inputStore.code;
				unicaIp = ConnectionTaskFragment.inputStore.ip;
				devIpOrPhoneNumber = ConnectionTaskFragment.inputStore.phoneNumber;
				devSavedUser  = ConnectionTaskFragment.inputStore.user;
				devNotifications = false;

			} else {
				tmpModelName = devicePrefs[i].getString(getString(R.string.keyModel), "");
				devFriendlyName = devicePrefs[i].getString(getString(R.string.keyDeviceName), "");
				devLocation = devicePrefs[i].getString(getString(R.string.keyLocation), "");
				devCommunicationName = devicePrefs[i].getString(getString(R.string.keyCommunication), "");
				devColor = devicePrefs[i].getString(getString(R.string.keyCode), "");
			unicaIp = devicePrefs[i].getString(getString(R.string.keyIP), "");

				devIpOrPhoneNumber = devicePrefs[i].getString(getString(R.string.keyPhoneNumber), "");
				// The user name comes from deviceUsers, not from the preference file.
				devSavedUser  = ConnectionTaskFragment.deviceUsers[i];
				devNotifications = devicePrefs[i].getBoolean("notification_mark", false);
			}




			devDescriptionSb = new StringBuilder();
			if(!ResourceLookup.areEqual(tmpModelName, "") && !ResourceLookup.areEqual(tmpModelName, "Unknown")) {
				devDescriptionSb.append(tmpModelName).append(", ");
			}
			if(!ResourceLookup.areEqual(devCommunicationName, "")) {
				devDescriptionSb.append(devCommunicationName).append(", ");
			}
	
			// These four model names get location, connection details and user. The first branch
			// picks its icon by package name and notification flag.
			if(ResourceLookup.areEqual(tmpModelName, "Unica") || ResourceLookup.areEqual(tmpModelName, "Dogma") || 
					ResourceLookup.areEqual(tmpModelName, "SELENE") || ResourceLookup.areEqual(tmpModelName, "VEGA/HUB")) {
				if(ResourceLookup.areEqual(tmpModelName, "Dogma") || ResourceLookup.areEqual(tmpModelName, "SELENE")) {
					if(devNotifications) {
	
						if(getActivity().getPackageName().equals("com.syvoria.bitronic"))
							deviceDrawable = R.drawable.ic_dogma_bell_bitronic;
						else
							deviceDrawable = R.drawable.ic_dogma_bell;
	
					} else {
	
						if(getActivity().getPackageName().equals("com.syvoria.bitronic"))
							deviceDrawable = R.drawable.ic_dogma_bitronic;
						else
							deviceDrawable = R.drawable.ic_dogma;
							
					}
	
				} else {
	
					if(devNotifications) {
						deviceDrawable = R.drawable.ic_unica_bell;
					}
					else
						deviceDrawable = R.drawable.ic_unica;
				}
				if(!ResourceLookup.areEqual(devLocation, "")) {
					devDescriptionSb.append(getString(R.string.titLocation)).append(": ").append(devLocation).append(", ");
				}
	
				// IP and code are shown only for "Web", the phone number only for "SMS"; other
				// communication types show neither.
				if(ResourceLookup.areEqual(devCommunicationName, "Web")) {
					if(!ResourceLookup.areEqual(unicaIp, "")) {
						devDescriptionSb.append("Ip: ").append(unicaIp).append(", ");
					}
					if(!ResourceLookup.areEqual(devColor, "")) {
						devDescriptionSb.append(getString(R.string.titCode)).append(": ").append(devColor).append(", ");
					}
				} else if(ResourceLookup.areEqual(devCommunicationName, "SMS")) {
					if(!ResourceLookup.areEqual(devIpOrPhoneNumber, "")) {
				devDescriptionSb.append(getString(R.string.titAbPhoneNumber)).append(": ").append(devIpOrPhoneNumber).append(", ");
			}
				}
				
				if(devSavedUser != null && !devSavedUser.equals("")) {
					devDescriptionSb.append(getString(R.string.titUser)).append(": ").append(devSavedUser);
				}

			} else {
				// An "Unknown" model shows the code, then the location without a label, then the
				// user.
				if(ResourceLookup.areEqual(tmpModelName, "Unknown")) {
					deviceDrawable = R.drawable.ic_one;
	
					 
					if(!ResourceLookup.areEqual(devColor, "")) {
						devDescriptionSb.append(getString(R.string.titCode)).append(": ").append(devColor).append(", ");
					}
					if(!ResourceLookup.areEqual(devLocation, "")) {
						devDescriptionSb.append(devLocation).append(", ");
					}
					if(devSavedUser != null && !devSavedUser.equals("")) {
						devDescriptionSb.append(getString(R.string.titUser)).append(": ").append(devSavedUser);
					}
				} else {
					// Any other model shows only location and phone number, never the user.
					deviceDrawable = R.drawable.ic_one;
	
					if(!ResourceLookup.areEqual(devLocation, "")) {
						devDescriptionSb.append(getString(R.string.titLocation)).append(": ").append(devLocation).append(", ");
					}
	
					if(!ResourceLookup.areEqual(devIpOrPhoneNumber, "")) {
				devDescriptionSb.append(getString(R.string.titAbPhoneNumber)).append(": ").append(devIpOrPhoneNumber);
			}
				}
			}
				
			deviceDescription = devDescriptionSb.toString();
			
			DeviceItem di = new DeviceItem(deviceDrawable, devFriendlyName, deviceDescription);
			devices.add(di);

		}
	}
	// removeDevice, u() and EmptyFragment read this count.
	ConnectionTaskFragment.deviceCount = devices.size();
}

public void clearSelection() {
	int index = getListView().getCheckedItemPosition();
	getListView().setItemChecked(index, false);
}

@Override
public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);
	//Add support for long click event
	getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {

			

			// With updates enabled, the detail pane is reset to the empty screen before the menu
			// opens. editIndex holds the pressed slot for every menu and confirm callback. Returning
			// true consumes the event, so no normal click follows.
			if(ConnectionTaskFragment.updateEnabled) {
				listener.onDeviceLongClick();
				if((ConnectionTaskFragment.currentListType == AppEnums.Screen.NEW_EDIT_DEVICE || ConnectionTaskFragment.currentListType == AppEnums.Screen.SETTINGS) && 
						listener != null)
					listener.onBackPressed();
				listener.navigate(AppEnums.Screen.EMPTY, 0);
				clearSelection();
			}
			ConnectionTaskFragment.editIndex = position;
			getListView().setItemChecked(position, true);
			showDeviceMenu();

			return true;
		}

	});

}

/**
 * Edit and Delete are always offered; OTP only for "Cloud" devices with a non-empty cloud id.
 * Every button acts on ConnectionTaskFragment.editIndex as it stands when pressed.
 */
private void showDeviceMenu(){			

	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which){
			case Dialog.BUTTON_POSITIVE:

				// Clearing ready makes loadDevices show this slot with the inputStore values.
				ConnectionTaskFragment.deviceIndex = ConnectionTaskFragment.editIndex;
				ConnectionTaskFragment.ready = false;
				listener.navigate(AppEnums.Screen.NEW_EDIT_DEVICE, 1);
				getListView().setItemChecked(ConnectionTaskFragment.deviceIndex, true);
				break;
			case Dialog.BUTTON_NEUTRAL:

				listener.requestOtp(ConnectionTaskFragment.editIndex);
				break;

			case Dialog.BUTTON_NEGATIVE:
				confirmDelete();
				break;

			}
		}
	};

	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	builder.setMessage(getString(R.string.deviceAction))
	.setPositiveButton(getString(R.string.deviceEdit), dialogClickListener)
	.setNegativeButton(getString(R.string.deviceDelete), dialogClickListener);
	String prefName = "device_data_" + ConnectionTaskFragment.editIndex;
	SharedPreferences devicePref = getActivity().getSharedPreferences(prefName, Activity.MODE_PRIVATE);
	String commName = devicePref.getString(getString(R.string.keyCommunication), "");

	if(ResourceLookup.areEqual(commName, "Cloud")) {					

		String cloudId = devicePref.getString(getString(R.string.keyCloudIdDevice), "");
		if(cloudId.length() > 0)
			builder.setNeutralButton(getString(R.string.titOTP), dialogClickListener);
	}
	builder.show();
}

/**
 * On yes, the listener deletes first, then slots are shifted, then the list is reloaded.
 * refreshList must follow removeDevice so the rows and deviceCount match the shifted slots. Either
 * answer resets deviceIndex to -1, so onResume() rechecks no row.
 */
private void confirmDelete(){
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which){
			case Dialog.BUTTON_POSITIVE:
				listener.deleteDevice(ConnectionTaskFragment.editIndex);
				removeDevice();
				refreshList();
				if(ConnectionTaskFragment.updateEnabled) {
					listener.onDeviceDeleted();
				}
				break;

			case Dialog.BUTTON_NEGATIVE:

				break;
			}
			clearSelection();
			ConnectionTaskFragment.deviceIndex = -1;

		}
	};
	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	builder.setMessage(getString(R.string.confirm_action_simple))
	.setPositiveButton(getString(R.string.confirm_action_yes), dialogClickListener)
	.setNegativeButton(getString(R.string.confirm_action_no), dialogClickListener)
	.show();
}
/**
 * Example: editIndex 1 and deviceCount 4 copy slot 2 to 1 and slot 3 to 2, then clear slot 3 and its
 * deviceUsers and devicePasswords entries. Needs deviceCount of at least 1 and editIndex below it.
 */
private void removeDevice(){
	//Sposta le prefs dei dispositivi successivi alla posizione attuale nella precedente
	//es: l'elemento 1 verrà copiato all'indice 0, il 2 all'1 ...
	int i;
	for(i=ConnectionTaskFragment.editIndex;i<(ConnectionTaskFragment.deviceCount-1);i++) {

		copyPreferences(devicePrefs[i+1], devicePrefs[i]);
		ConnectionTaskFragment.deviceUsers[i] = ConnectionTaskFragment.deviceUsers[i+1];
		ConnectionTaskFragment.devicePasswords[i] = ConnectionTaskFragment.devicePasswords[i+1];
	}
	//Si cancellano le preferenze dell'ultimo elemento 
	devicePrefs[ConnectionTaskFragment.deviceCount-1].edit().clear().commit();
	ConnectionTaskFragment.deviceUsers[ConnectionTaskFragment.deviceCount-1] = "";
	ConnectionTaskFragment.devicePasswords[ConnectionTaskFragment.deviceCount-1] = "";
	try {
		Thread.sleep(1000);
	} catch (InterruptedException e) {}
}

@Override
public void onResume() {
	super.onResume();
	// The list is reloaded every time this runs, before the screen type is set.
	refreshList();


	ConnectionTaskFragment.currentListType = AppEnums.Screen.DEVICE_LIST;
	// Single choice and the checked row are restored only when the R.id.fragment_container lookup
	// returns null, there are devices and deviceIndex is not -1.
	if(getFragmentManager().findFragmentById(R.id.fragment_container) == null) { 
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		if(ConnectionTaskFragment.deviceCount > 0 && ConnectionTaskFragment.deviceIndex >= 0) {
			getListView().setItemChecked(ConnectionTaskFragment.deviceIndex, true);
		}
	}
}


}
