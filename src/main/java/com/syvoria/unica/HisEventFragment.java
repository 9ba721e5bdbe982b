/*
 * Shows the panel's event history as a paged list backed by ConnectionTaskFragment.zoneModel.logs.
 * onStart installs the adapter and a scroll listener, and scrolling to the bottom asks the
 * connection for the next batch. When data arrives, onLoadFinished or reloadList rewrites the
 * header, marks a trailing loading row and refreshes the adapter. Entries numbered -1 are hidden
 * from the list, and -2 is drawn as a progress row. Tapping an event that has a photo requests its
 * image and moves to the PHOTO screen through the host Activity, which must implement
 * HisEventListener.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvoria.mysentinel.R;
import com.syvoria.unica.AppEnums.ConnectionState;
import com.syvoria.unica.AppEnums.Screen;

import java.util.ArrayList;

public class HisEventFragment extends android.support.v4.app.ListFragment  {
	private HisEventListener listener;
	/**
	 * Blocks a new page request while one is outstanding. It is true from onCreateView until
	 * onResume, set again when a request is sent, and cleared by onLoadFinished.
	 */
	private boolean loadingMore;
	/**
	 * First visible row. It is saved in onPause, restored in onResume, and kept across recreation
	 * under the positionlv key.
	 */
	private int listPosition;
	/**
	 * The eventCount before the last page request. eventCount - oldCount == 10 means the last
	 * batch came in full, and this test gates both the loading row and further requests.
	 */
	private int oldCount;
	private Handler handler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.his_event_list_fragment, container, false);
		loadingMore = true;
		return view;
	}
	
	/**
	 * Host callbacks: navigate switches screens, and getConnectionState gates every request this
	 * fragment sends.
	 */
	public interface HisEventListener {
		public void navigate(AppEnums.Screen item, int position);
		public ConnectionState getConnectionState();
	}
	
	@Override
	public void onAttach(Context activity) {
	    super.onAttach(activity);
	    
		// Only an Activity context is cast; any other context leaves listener null. An Activity
		// lacking the interface fails here, at attach time, with a descriptive message.
		if (activity instanceof Activity) {
			Activity a = (Activity) activity;
			try {
				listener = (HisEventListener) a;
			} catch(ClassCastException e) {
				throw new ClassCastException(a.toString()+" must implement OnHisEventEventListener");
			}
	    }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The keys match onSaveInstanceState, so the scroll position and paging bookkeeping
		// survive recreation.
		if (savedInstanceState != null) {
			listPosition = savedInstanceState.getInt("positionlv", 0);
			oldCount = savedInstanceState.getInt("oldcountlv", 0);
		}
		else {
			listPosition = 0;
			oldCount = 0;
		}
		handler = new Handler();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		ImageView img = (ImageView)v.findViewById(R.id.his_foto);
		TextView zone = (TextView)v.findViewById(R.id.his_zone_event_item);
		// The photo view's tag holds the event number for photo events and -1 for other rows,
		// including the loading row. Only a non-negative number opens an image.
		int index = (Integer) img.getTag();
		
		if (index >= 0) {
			if (listener.getConnectionState() == ConnectionState.isConnected) {
				ConnectionTaskFragment.selectObject(index, -1, 1, zone.getText().toString());
				listener.navigate(AppEnums.Screen.PHOTO, -1);
				ConnectionTaskFragment.connection.ReqOrder = Integer.toString(index);
				ConnectionTaskFragment.connection.ReqValue = "";
				// The image is written under the files dir with a name built from the current
				// ConnectionTaskFragment.objectId, for example 1_<objectId>_base64.bin.
				ConnectionTaskFragment.connection.FilePathImage = ConnectionTaskFragment.filesDirPath + "1_" + ConnectionTaskFragment.objectId + "_base64" + ".bin";
				ConnectionTaskFragment.connection.historyRequestImage();
				ConnectionTaskFragment.connection.pendingPage = 1;
			}
			else {
				Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void refreshHeader() {
		// The title is rewritten only while ready is false. onScroll sets ready to true before
		// each page request.
		if (!ConnectionTaskFragment.zoneModel.ready) {
			TextView info = (TextView) getActivity().findViewById(R.id.hisEventTitle);
			// controllo l'ultimo comando scelto: "C": completa, "S": sistema, altrimenti numero di area
			String title = null;
			switch (ConnectionTaskFragment.lastCommand) {
			case "C":
				title = getString(R.string.hisEventTitle)+" - " + getString(R.string.history_complete);
				break;
			case "S":
				title = getString(R.string.hisEventTitle)+" - "+ getString(R.string.history_system);
				break;
			// Any other lastCommand is read as a 1-based area number, so "3" selects areas[2]. A
			// non-numeric value shows a toast and the title "Area ?".
			default: { //area
				try {
					title = getString(R.string.hisEventTitle) + " - " + ConnectionTaskFragment.zoneModel.areas[Integer.parseInt(ConnectionTaskFragment.lastCommand) - 1].name;
				}
				catch (NumberFormatException  e) {
					Toast.makeText(getActivity().getApplicationContext(), "Error, area id is not a number", Toast.LENGTH_SHORT).show();
					title = "Area ?";
				}
				break;
			}				
			}
			info.setText(title);
		}
		
		// segna l'elemento successivo come riga di caricamento in fondo alla lista
		if ((ConnectionTaskFragment.zoneModel.eventCount < ConnectionTaskFragment.zoneModel.logs.size()) && (ConnectionTaskFragment.zoneModel.eventCount - oldCount == 10)
				&& listener.getConnectionState() == ConnectionState.isConnected
				) {
			
			// Example: after the first batch, oldCount is 0 and eventCount is 10. If logs holds 11
			// or more entries and the panel is connected, logs[10] gets number -2 and getView
			// draws it as the progress row.
			ConnectionTaskFragment.zoneModel.logs.get(ConnectionTaskFragment.zoneModel.eventCount).number = -2;
		}
	}
	
	public void reloadList() {
		refreshHeader();
		((ArrayAdapter)getListAdapter()).notifyDataSetChanged();
	}

	/**
	 * Same as reloadList, but it also clears loadingMore so the scroll listener may request the
	 * next page.
	 */
	public void onLoadFinished() {
		refreshHeader();
		((ArrayAdapter)getListAdapter()).notifyDataSetChanged();
		loadingMore = false;
	}
	
	@Override
	public void onDetach() {
		// Marks the shared model busy and resets it before the superclass detach runs.
		ConnectionTaskFragment.zoneModel.busy = true;
		ConnectionTaskFragment.zoneModel.reset();
		super.onDetach();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		refreshHeader();
		// The adapter wraps the model's logs list itself, so notifyDataSetChanged shows entries
		// added to that list.
		setListAdapter(new HisEventAdapter(getActivity(), R.layout.his_event_list_item, ConnectionTaskFragment.zoneModel.logs));
		getListView().setDividerHeight(1);
		getListView().setOnScrollListener(
				new AbsListView.OnScrollListener() {
				    @Override
				    public void onScroll(AbsListView view, int firstVisibleItem,final int visibleItemCount, int totalItemCount) {
				            boolean loadMore =
				                firstVisibleItem + visibleItemCount  == totalItemCount;

				            // A request is sent only when the last row is visible, the list is
				            // non-empty, the previous batch brought exactly 10 events, no request
				            // is pending, and fewer than 200 events are loaded. A batch of fewer
				            // than 10 stops paging.
				            if(loadMore && totalItemCount != 0  && (ConnectionTaskFragment.zoneModel.eventCount - oldCount == 10)
				            		&& !loadingMore && ConnectionTaskFragment.zoneModel.eventCount < 200) {
				            	
								if (listener.getConnectionState() == ConnectionState.isConnected) {
									loadingMore = true;
									// Recording the count at request time makes the next
									// eventCount - oldCount test measure only the new batch.
									oldCount = ConnectionTaskFragment.zoneModel.eventCount;
									ConnectionTaskFragment.zoneModel.ready = true;
									ConnectionTaskFragment.connection.ReqOrder = ConnectionTaskFragment.historyBatchSize;
									ConnectionTaskFragment.connection.ReqValue = "";
				ConnectionTaskFragment.connection.historyRequestNext();		
				
								}
								else Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
				            }
				    }

				    @Override
				    public void onScrollStateChanged(AbsListView view,
				            int scrollState) {
				    }}); 
	}

	/**
	 * Maps visible list positions to raw indices in the logs list, skipping entries whose number
	 * is -1.
	 */
	private class HisEventAdapter extends ArrayAdapter<PanelState.LogEntry>{  

		int layoutResourceId;   
		Context context;
		ArrayList<PanelState.LogEntry> items;
		ViewHolder holder;

		private int countHidden() {
			int count = 0;
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i).number == -1) ++count; // posizioni nascoste
			}
			return count;
		}
		
		/**
		 * Counts -1 entries among raw indices 0 to position; this is the first estimate of how far
		 * a visible position must shift.
		 */
		private int countHiddenBefore(int position) {
			int count = 0;
			for (int i = 0; i <= position; i++) {
				if (items.get(i).number == -1) ++count; // posizioni nascoste
			}
			return count;
		}

		/**
		 * The loop steps past one non-hidden entry per counted hidden one, skipping extra hidden
		 * entries on the way. For example, with numbers [5, -1, -1, 7, 8] and position 1, there is
		 * one hidden entry in raw 0..1, raw 2 is also hidden, so the result is raw 3, the entry
		 * numbered 7.
		 */
		private int toRawPosition(int position) {
			int hiddenBeforePosition = countHiddenBefore(position);
			int increment = 0;
			
			for (int i = 0; i < hiddenBeforePosition; i++) {
				increment++; // avanza per correggere il conteggio dalla posizione 0
				if (items.get(position + increment).number == -1) i--; // annulla il calcolo per posizioni nascoste
			}
			return position + increment;
		}
		
		@Override
		public int getCount() {
			return items.size() - countHidden(); // se ho -1 nelle posizioni le tolgo dal conteggio
		}
		
		private HisEventAdapter(Context context, int layoutResourceId, ArrayList<PanelState.LogEntry> items) {          
			super(context, layoutResourceId, items);              
			this.layoutResourceId = layoutResourceId;               
			this.context = context;      
			this.items = items;
		}           

		@Override          
		public View getView(int position, View convertView, ViewGroup parent) {   
			int realPosition = toRawPosition(position);
			View row = convertView; 
			// Views are looked up once per new row and cached in a ViewHolder on the row's tag;
			// recycled rows reuse them.
			if(convertView == null){
				LayoutInflater inflater = ((Activity)context).getLayoutInflater();
				row = inflater.inflate(layoutResourceId, parent, false);                
				holder = new ViewHolder();                
				holder.timeView = (TextView)row.findViewById(R.id.his_time_event_item);                
				holder.nameView = (TextView)row.findViewById(R.id.his_name_event_item); 
				holder.areaView = (TextView)row.findViewById(R.id.his_area_event_item);
				holder.zoneView = (TextView)row.findViewById(R.id.his_zone_event_item);
				holder.photoView = (ImageView)row.findViewById(R.id.his_foto);
				holder.progressLayout = (LinearLayout)row.findViewById(R.id.llHeaderProgress);
				holder.eventLayout = (LinearLayout)row.findViewById(R.id.llEvent);

				row.setTag(holder);   
			}             
			else{               
				holder = (ViewHolder)row.getTag();    
			}      

			// -2: riga di caricamento in fondo alla lista
			if (items.get(realPosition).number == -2) {
				holder.progressLayout.setVisibility(View.VISIBLE);
				holder.eventLayout.setVisibility(View.GONE);
				holder.photoView.setVisibility(View.GONE);
				// Tag -1 makes taps on the loading row do nothing in onListItemClick.
				holder.photoView.setTag(-1);
			}
			else {
				// Rows are recycled, so the visibility of both layouts is set on every branch.
				holder.progressLayout.setVisibility(View.GONE);
				holder.eventLayout.setVisibility(View.VISIBLE);
				holder.timeView.setText(items.get(realPosition).date);             
				holder.nameView.setText(items.get(realPosition).time);  
				holder.areaView.setText(items.get(realPosition).source);
				holder.zoneView.setText(items.get(realPosition).text);
				// type > 0 marks an event with a linked photo. Its icon shows and carries the
				// event number, which is later sent as the image request index.
				if (items.get(realPosition).type > 0) {
					holder.photoView.setVisibility(View.VISIBLE);
					holder.photoView.setTag(items.get(realPosition).number);
				}
				else {
					holder.photoView.setVisibility(View.INVISIBLE);
					holder.photoView.setTag(-1); // nessun evento fotografico collegato
				}

			}
			
			return row;   
		}           

		private class ViewHolder{               
			TextView timeView;               
			TextView nameView;     
			TextView areaView;
			TextView zoneView;
			ImageView photoView;  
			LinearLayout progressLayout;
			LinearLayout eventLayout;
		} 
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These keys are read back in onCreate.
		outState.putInt("positionlv", listPosition);
		outState.putInt("oldcountlv", oldCount);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Restores the first visible row saved in onPause, and clears loadingMore so scrolling can
		// page again.
		getListView().setSelection(listPosition);
		loadingMore = false;
		ConnectionTaskFragment.currentListType = Screen.HIS_EVENT;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		listPosition = getListView().getFirstVisiblePosition();
	}
}
