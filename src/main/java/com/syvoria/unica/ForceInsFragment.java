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

/**
 * Shows one area with its alarmed zones or events and a button to force arming. Backs out when the
 * timeout elapses first.
 */
public class ForceInsFragment extends android.support.v4.a.v {
	
	private ForceInsListener listener;
	/**
	 * Despite its name, timeOutMillis holds seconds: it is multiplied by 1000 when posted and
	 * compared with second counts in e().
	 */
	private long timeOutMillis = 0, startTime;
	private int area = 0;
	private Handler handler;
	private Runnable timeoutRunnable;
	
	@Override
	public View a(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState){
		super.a(savedInstanceState);

		View view = inflater.inflate(R.layout.force_fragment, container, false);

		TextView forceAreaName = (TextView) view.findViewById(R.id.forceInsAreaTitle);
		// area must be a valid index into zoneModel.areas.
		forceAreaName.setText(AppGlobals.zoneModel.areas[area].name);
		TextView forceInsBut = (TextView) view.findViewById(R.id.forceInsButt);
		forceInsBut.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View clickedView) {
				if(listener.getConnectionState() == AppEnums.ConnectionState.isConnected) {

					// The timeout is cancelled first so the screen is not closed while the force
					// order is being sent.
					handler.removeCallbacks(timeoutRunnable);
					AppGlobals.lastSelected = area;
					AppGlobals.connection.ReqOrder = AppGlobals.connection.forceOrder;
					AppGlobals.connection.ReqValue = AppGlobals.connection.forceValue;

					AppGlobals.connection.armArea();
				} else {

					Toast.makeText(k().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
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
	public void a(Context activity){

		super.a(activity);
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
	public void a(final Bundle savedInstanceState)
	{
		super.a(savedInstanceState);

		handler = new Handler();
		
		// A restored state carries the remaining seconds; a fresh start takes them from
		// AppGlobals.lastUpdateTime. With neither, timeout and area stay 0.
		if(savedInstanceState != null) {
			timeOutMillis = savedInstanceState.getLong("time_out", 0);
			area = savedInstanceState.getInt("area", 0);
		} else { 
			Bundle bundle = h();
			if(bundle != null) {
				area = bundle.getInt("area", 0);
				timeOutMillis = AppGlobals.lastUpdateTime;
			}
		}
		
		timeoutRunnable = new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(k().getApplicationContext(), R.string.forceTimeOut, Toast.LENGTH_SHORT).show();
				if(k() != null)
					k().onBackPressed();
			}
		};
		
		startTime = (Calendar.getInstance().getTimeInMillis()/1000);
		// A timeout of 0 or below runs the back-out at once.
		handler.postDelayed(timeoutRunnable, timeOutMillis*1000);
		
		// dirtyFlag switches the list from alarmedZoneNames to eventNames.
		ListAdapter adapter =
				!AppGlobals.zoneModel.dirtyFlag ? new AnomaliesFragment.AnomaliesAdapter(k(),
				R.layout.anomalies_list_item, AppGlobals.zoneModel.alarmedZoneNames) :
				new AnomaliesFragment.AnomaliesAdapter(k(),
						R.layout.anomalies_list_item, AppGlobals.zoneModel.eventNames);


		a(adapter);
	}
	
	@Override
	public void e(Bundle outState) {
		long now = (Calendar.getInstance().getTimeInMillis()/1000);
		// Stores the remaining seconds so a recreated fragment keeps counting down. Example: a 30
		// s timeout after 12 s stores 18.
		outState.putLong("time_out", timeOutMillis - (now - startTime));
		outState.putInt("area", area);
		super.e(outState);
	}
	
	@Override
	public void u() {
		super.u();
		
		AppGlobals.currentListType = AppEnums.Screen.FORCE_INS;
	}
	
	@Override
	public void v() {

		// Removed before super so the timeout cannot fire on a stopped screen.
		handler.removeCallbacks(timeoutRunnable);
		super.v();
	}
	
}
