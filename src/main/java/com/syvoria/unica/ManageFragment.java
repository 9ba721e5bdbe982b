/*
 * Builds the quick-action menu and wires each entry to an action on the host activity or on the
 * shared state in ConnectionTaskFragment. The event-history entry works only while connected: it
 * shows an indeterminate progress message, resets the zone model's flags and event counter, fills
 * in the connection's request fields and then calls historyRequest. The photo and smoke-generator
 * entries appear only when there is something to show; otherwise they are hidden together with
 * their dividers. The listener is set in onAttach and is used while the view is built, so the host
 * must implement OnManageListener.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.syvoria.mysentinel.R;
import com.syvoria.unica.AppEnums.ConnectionState;
import com.syvoria.unica.AppEnums.Screen;
import com.syvoria.unica.PanelState.OutputType;

/**
 * A specific tab fragment containing a list of static content
 */
public class ManageFragment extends android.support.v4.app.Fragment {
	/**
	 * Stays null when onAttach gets a non-Activity context; onCreateView and the click handlers
	 * use it without a null check.
	 */
	private OnManageListener listener;

	/**
	 * The fragment calls every method of this interface.
	 */
	public interface OnManageListener {
		public void openTab(int screen);

		public void navigate(Screen target, int index);

		public ConnectionState getConnectionState();

		public void showProgress(String msgText, int progStyle, boolean indet, int progressType, int value);

		public int getPhotoCount();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.quick_action_fragment, container, false);

		// Set redirect to download event log
		TextView historyRedirect = (TextView) view.findViewById(R.id.man_history_redirect);
		// When disconnected, the click only shows a toast and leaves the shared state untouched.
		historyRedirect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Request event log
				if (listener.getConnectionState() == ConnectionState.isConnected) {
					String message = getString(R.string.waitData);
					listener.showProgress(message, 0, true, 0, 0);
					// Both flags and eventCount are cleared before the request, so the new history
					// download starts from zero.
					ConnectionTaskFragment.zoneModel.busy = false;
					ConnectionTaskFragment.zoneModel.ready = false;

					ConnectionTaskFragment.zoneModel.eventCount = 0;
					// All request fields and lastCommand are set before historyRequest is called.
					ConnectionTaskFragment.connection.ReqOrder = "C";
					ConnectionTaskFragment.connection.ReqValue = ConnectionTaskFragment.historyBatchSize;
					ConnectionTaskFragment.lastCommand = "C";
					ConnectionTaskFragment.connection.historyRequest();
				} else {
					// Unavailable connection
					Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
				}
			}
		});
		TextView videoRedirect = (TextView) view.findViewById(R.id.man_video_redirect);
		// The photo count is read once, when the view is built; a later change shows only after
		// the view is rebuilt.
		if (listener.getPhotoCount() > 0) {
			videoRedirect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Redirect to photo zone list
					listener.navigate(Screen.PHOTO_LIST, -1);
				}
			});
		} else {
			videoRedirect.setVisibility(View.GONE);
			view.findViewById(R.id.man_div_photo).setVisibility(View.GONE);
		}

		TextView smokeRedirect = (TextView) view.findViewById(R.id.man_smoke_redirect);
		// Same rule as the photo entry: the entry stays only if at least one output of type
		// SMOKEGEN exists.
		if (ConnectionTaskFragment.filterItemsByType(OutputType.SMOKEGEN).size() > 0) {
			smokeRedirect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Redirect to smoke generator quick actions
					listener.navigate(Screen.SMOKE_GEN_LIST, -1);
				}
			});
		} else {
			smokeRedirect.setVisibility(View.GONE);
			view.findViewById(R.id.man_div_smoke).setVisibility(View.GONE);
		}
		TextView secCompanyRedirect = (TextView) view.findViewById(R.id.man_sec_company_id);
		secCompanyRedirect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// radiocom is set before the tab switch, so it is already true when tab 5 opens.
				ConnectionTaskFragment.zoneModel.radiocom = true;
				listener.openTab(5);
			}
		});
		return view;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Activity activity;
		if (context instanceof Activity) {
			activity = (Activity) context;
			try {
				listener = (OnManageListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString() + " must implement OnManageListener");
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Records MANAGE as the current screen each time the fragment becomes visible.
		ConnectionTaskFragment.currentListType = Screen.MANAGE;
	}
}
