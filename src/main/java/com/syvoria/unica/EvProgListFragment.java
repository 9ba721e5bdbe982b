/*
 * Lists the panel's outputs of type EVPROG and hands a tapped row to OutputsFragment's shared
 * click handling, but only while the panel is connected. onAttach takes the listener from the
 * hosting activity, and onCreate builds the adapter from the filtered items. onResume marks this
 * screen as current in ConnectionTaskFragment.currentListType.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvoria.mysentinel.R;

public class EvProgListFragment extends android.support.v4.app.ListFragment {
	
	private EvProgListener listener;
	
	public interface EvProgListener {
		/**
		 * Get the connection state of the related panel
		 * @return the connection state of the related panel
		 */
		public AppEnums.ConnectionState getConnectionState();
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState){
		// Reuses the alarmed zones layout and replaces its title with the EVPROG command name.
		View root = inflater.inflate(R.layout.info_alarmed_zones_fragment, container, false);
		TextView title = (TextView) root.findViewById(R.id.infoTitleInt);
		title.setText(R.string.cmdEvProg);
		return root;
	}
	
	@Override
	public void onAttach(Context activity){

		super.onAttach(activity);
		if(activity instanceof Activity){
			Activity a = (Activity) activity;
			try{
				// Only an Activity context is cast. A host that does not implement EvProgListener
				// fails attachment with a ClassCastException.
				listener = (EvProgListener) a;
			}catch(ClassCastException e){
				throw new ClassCastException(a.toString()+" must implement OnEvProgListListener");
			}
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ListAdapter adapter =
			new OutputsFragment.OutputAdapter(getActivity(),
					R.layout.output_list_item, ConnectionTaskFragment.filterItemsByType(PanelState.OutputType.EVPROG));

		setListAdapter(adapter);
	}
	
	@SuppressWarnings("unused")
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The items are filtered again for the click, and position indexes into that result. Any
		// state other than isConnected only shows a short toast.
		if(listener.getConnectionState() == AppEnums.ConnectionState.isConnected)
			OutputsFragment.handleItemClick((MainActivity)getActivity(), v, position, l, ConnectionTaskFragment.filterItemsByType(PanelState.OutputType.EVPROG));
		else
			Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		ConnectionTaskFragment.currentListType = AppEnums.Screen.EV_PROG_LIST;
	}	

}
