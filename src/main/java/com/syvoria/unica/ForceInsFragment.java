/*
 * Shows either the alarmed zone names or the event names for one area, with a button that repeats
 * the connection's last arm order for that area. A timer leaves the screen through onBackPressed
 * when the allowed time runs out. onCreate reads the area and timeout, starts the clock and posts
 * the timeout. onResume reposts it with the time left, while onPause and the button remove it.
 * onSaveInstanceState stores the seconds still left, so a recreated fragment continues the
 * countdown.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.syvoria.mysentinel.R;

import java.util.Calendar;

public class ForceInsFragment extends android.support.v4.app.ListFragment {
	
	private ForceInsListener listener;
	/**
	 * timeOutMillis holds seconds: it is filled from forceInsSeconds and multiplied by 1000 when
	 * posted. startTime is also in whole seconds.
	 */
	private long timeOutMillis = 0, startTime;
	/**
	 * Index into zoneModel.areas for the title, and the area passed to the arm request through
	 * lastSelected.
	 */
	private int area = 0;
	private Handler handler;
	private Runnable timeoutRunnable;
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		View view = inflater.inflate(R.layout.force_fragment, container, false);

		TextView forceAreaName = (TextView) view.findViewById(R.id.forceInsAreaTitle);
		// area is already set here, because onCreate runs before onCreateView.
		forceAreaName.setText(ConnectionTaskFragment.zoneModel.areas[area].name);
		TextView forceInsBut = (TextView) view.findViewById(R.id.forceInsButt);
		forceInsBut.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View clickedView) {
				if(listener.getConnectionState() == AppEnums.ConnectionState.isConnected) {

					// The timeout is removed first so the screen is not closed during the arm
					// request. armArea takes no arguments, so the area, order and value go through
					// lastSelected, ReqOrder and ReqValue, set just before the call.
					handler.removeCallbacks(timeoutRunnable);
					ConnectionTaskFragment.lastSelected = area;
					ConnectionTaskFragment.connection.ReqOrder = ConnectionTaskFragment.connection.lastArmOrder;
					ConnectionTaskFragment.connection.ReqValue = ConnectionTaskFragment.connection.lastArmValue;

					ConnectionTaskFragment.connection.armArea();
				} else {

					Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
				}
		}
		});
		return view;
	}
	
	public interface ForceInsListener {
		/**
		 * Get the connection state of the related panel
		 * @return the connection state of the related panel
		 */
		public AppEnums.ConnectionState getConnectionState();
	}
	
	@Override
	public void onAttach(Context activity){

		super.onAttach(activity);
		if(activity instanceof Activity){
			Activity a = (Activity) activity;
			try{
				listener = (ForceInsListener) a;
			}catch(ClassCastException e){
				throw new ClassCastException(a.toString()+" must implement OnForceInsEventListener");
			}
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		handler = new Handler();
		
		// A restored state carries the remaining seconds; a fresh start takes them from
		// ConnectionTaskFragment.forceInsSeconds. With neither, timeout and area stay 0.
		if(savedInstanceState != null) {
			timeOutMillis = savedInstanceState.getLong("time_out", 0);
			area = savedInstanceState.getInt("area", 0);
		} else { 
			Bundle bundle = getArguments();
			if(bundle != null) {
				area = bundle.getInt("area", 0);
				timeOutMillis = ConnectionTaskFragment.forceInsSeconds;
			}
		}
		
		timeoutRunnable = new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(getActivity().getApplicationContext(), R.string.forceTimeOut, Toast.LENGTH_SHORT).show();
				if(getActivity() != null)
					getActivity().onBackPressed();
			}
		};
		
		// Both onResume and onSaveInstanceState subtract this from the current second to get the
		// elapsed time.
		startTime = (Calendar.getInstance().getTimeInMillis()/1000);
		handler.postDelayed(timeoutRunnable, timeOutMillis*1000);
		
		// forceInfoReceived switches the list from alarmedZoneNames to eventNames.
		ListAdapter adapter =
				!ConnectionTaskFragment.zoneModel.forceInfoReceived ? new AnomaliesFragment.AnomaliesAdapter(getActivity(),
				R.layout.anomalies_list_item, ConnectionTaskFragment.zoneModel.alarmedZoneNames) :
				new AnomaliesFragment.AnomaliesAdapter(getActivity(),
						R.layout.anomalies_list_item, ConnectionTaskFragment.zoneModel.eventNames);


		setListAdapter(adapter);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		long now = (Calendar.getInstance().getTimeInMillis()/1000);
		// Example: a 30 second timeout with 12 seconds elapsed saves 18, and the restored fragment
		// starts a fresh 18 second countdown from its own startTime.
		outState.putLong("time_out", timeOutMillis - (now - startTime));
		outState.putInt("area", area);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		ConnectionTaskFragment.currentListType = AppEnums.Screen.FORCE_INS;
		handler.removeCallbacks(timeoutRunnable);
		// Reposts with the time left. With a 30 second timeout and 10 seconds since startTime, it
		// fires in 20000 ms. Once the time has passed, the delay is zero or negative and the
		// runnable runs at once.
		handler.postDelayed(timeoutRunnable, (timeOutMillis - (Calendar.getInstance().getTimeInMillis()/1000 - startTime))*1000);
	}
	
	@Override
	public void onPause() {

		// Removing the callback while paused stops the timer from navigating back while hidden.
		// onResume posts it again with the remaining time.
		handler.removeCallbacks(timeoutRunnable);
		super.onPause();
	}
	
}
