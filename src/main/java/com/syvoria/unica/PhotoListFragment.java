/*
 * Lists the zones from the shared zoneModel.zones that have a camera and access ZONE_ACCESS_SI,
 * and hides the rest by mapping each visible position to its index in the full list. A row is
 * enabled only when its zone is enabled. Clicking an enabled row while connected selects that zone
 * as a photo target, switches to the photo screen, and then requests an immediate image. The file
 * path for that image is built from the selected zone id. onCreate builds the adapter, and
 * onCreateView reads its count to show or hide the empty-list text.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvoria.mysentinel.R;
import com.syvoria.unica.AppEnums.ConnectionState;
import com.syvoria.unica.AppEnums.Screen;
import com.syvoria.unica.PanelState.CameraStatus;
import com.syvoria.unica.PanelState.ZoneAccess;
import com.syvoria.unica.PanelState.ZoneEnable;
import com.syvoria.unica.PanelState.ZoneEntry;

import java.util.ArrayList;

/**
 * A fragment showing the list of zones with a camera
 */
public class PhotoListFragment extends android.support.v4.app.ListFragment {
	private PhotoListAdapter adapter;
	/**
	 * Set only when onAttach gets an Activity; it is used unguarded in onListItemClick.
	 */
	private OnPhotoListListener listener;

	public interface OnPhotoListListener {
		public void navigate(Screen target, int index);

		public ConnectionState getConnectionState();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Activity activity;
		if (context instanceof Activity) {
			activity = (Activity) context;
			try {
				listener = (OnPhotoListListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString() + " must implement OnPhotoListListener");
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.photo_list_fragment, container, false);
		TextView tv = (TextView) view.findViewById(R.id.lvEmptyPhoto);
		// Relies on the adapter from onCreate, which the fragment lifecycle runs before
		// onCreateView.
		if (adapter.getCount() > 0) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setVisibility(View.VISIBLE);
		}
		return view;
	}

	/**
	 * Creates a new photo list
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new PhotoListAdapter(getActivity(), R.layout.photo_list_item, ConnectionTaskFragment.zoneModel.zones);
		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(ListView lv, View vw, int position, long id) {
		if (listener.getConnectionState() == ConnectionState.isConnected) {
			TextView tv = (TextView) vw.findViewById(R.id.zonePhotoName);  // panel number stored by tag
			// Disabled rows also report false from isEnabled, so this check only stops clicks on
			// rows whose name view is disabled.
			if (!tv.isEnabled()) return; // not valid click

			// The tag holds the full-list index stored by getView, and the panel number is one
			// more; for example, index 4 gives panel 5.
			int panelNumber = (Integer)tv.getTag() + 1;
			// An objectId of -1 marks a zone photo, so PhotoFragment builds its file path from
			// zoneId.
			ConnectionTaskFragment.selectObject(-1, panelNumber, 1, tv.getText().toString()); // objectId is -1 to indicate this is a zone photo not an output

			// 1. Change tab
			listener.navigate(Screen.PHOTO, -1);
			// 2. Send request
			ConnectionTaskFragment.connection.ReqOrder = Integer.toString(panelNumber - 104);
			// The order is the panel number minus 104; for example, panel 110 sends "6".
			// pendingPage 1 is set before requestImmImage2 is called.
			ConnectionTaskFragment.connection.ReqValue = "";
			ConnectionTaskFragment.connection.pendingPage = 1;
			ConnectionTaskFragment.connection.FilePathImage = ConnectionTaskFragment.filesDirPath + ConnectionTaskFragment.zoneId + "_base64.bin";
			ConnectionTaskFragment.connection.requestImmImage2();
		} else {
			Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		ConnectionTaskFragment.currentListType = Screen.PHOTO_LIST;
	}

	/**
	 * An adapter for the list of zones with a camera
	 */
	private class PhotoListAdapter extends ArrayAdapter<ZoneEntry> {
		Context context;
		int layoutResId;
		/**
		 * The same list as zoneModel.zones, so visibility is recomputed from the live entries on
		 * every call.
		 */
		ArrayList<ZoneEntry> items = null;

		PhotoListAdapter(Context context, int layoutResId, ArrayList<ZoneEntry> items) {
			super(context, layoutResId, items);
			this.layoutResId = layoutResId;
			this.context = context;
			this.items = items;
		}

		/*
		 * Returns number of invisible zones in the whole list.
		 */
		private int countHiddenItems() {
			// A zone counts as hidden unless it has a camera and ZONE_ACCESS_SI access.
			int count = 0;
			for (int i = 0; i < items.size(); i++) {
				// Skip invisible zones
				if ((items.get(i).camera != CameraStatus.CAMERA_YES) || (items.get(i).access != ZoneAccess.ZONE_ACCESS_SI)) {
					count++;
				}
			}
			return count;
		}

		/*
		 * Convert index of visible items to index of items
		 */
		private int toItemIndex(int index) {
			// For example, with visibility [V,H,V,H,H,V] and index 2: one zone is hidden up to
			// index 2, so one visible zone must be found past it. The hidden zones at 3 and 4 each
			// decrement i, so the offset grows to 3 and the result is 5, the third visible zone.
			int pos = countHiddenUpTo(index);
			int offset = 0;
			for (int i = 0; i < pos; i++) {
				offset++;
				int result = index + offset;
				if ((items.get(result).camera != CameraStatus.CAMERA_YES) || (items.get(result).access != ZoneAccess.ZONE_ACCESS_SI)) {
					i--; // if invisible, then decrement count to fill with next available
				}
			}
			return index + offset;
		}

		/*
		 * Returns number of invisible zones from the first of the list to the given index.
		 */
		private int countHiddenUpTo(int index) {
			int count = 0;
			for (int i = 0; i <= index; i++) {
				// Skip invisible zones
				if ((items.get(i).camera != CameraStatus.CAMERA_YES) || (items.get(i).access != ZoneAccess.ZONE_ACCESS_SI)) {
					count++;
				}
			}
			return count;
		}

		@Override
		public int getCount() {
			// Zero for an empty list or when every zone is hidden.
			return items.size() - countHiddenItems();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			ViewHolder holder;
			int index = toItemIndex(position);
			if (rowView == null) {
				LayoutInflater inflater = ((Activity) context).getLayoutInflater();
				rowView = inflater.inflate(layoutResId, parent, false);
				holder = new ViewHolder();
				holder.nameView = (TextView) rowView.findViewById(R.id.zonePhotoName);
				rowView.setTag(holder);
			} else {
				holder = (ViewHolder) rowView.getTag();
			}
			holder.nameView.setText(items.get(index).name);
			// panel number stored by tag
			holder.nameView.setTag(index);
			if (items.get(index).zoneEnable == ZoneEnable.ZONE_ENABLE_YES) {
				holder.nameView.setEnabled(true);
			} else {
				holder.nameView.setEnabled(false);
			}
			return rowView;
		}

		@Override
		public boolean isEnabled(int position) {
			int index = toItemIndex(position);
			// Uses the same position mapping as getView, so a row's clickability matches its
			// enabled look.
			return (items.get(index).zoneEnable == ZoneEnable.ZONE_ENABLE_YES) ? true : false;
		}

		class ViewHolder {
			TextView nameView;
		}
	}
}
