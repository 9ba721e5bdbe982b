package com.syvoria.unica;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.widget.ArrayAdapter;

import com.syvoria.mysentinel.R;

import java.util.ArrayList;

/**
 * Alarm memory screen: the stored alarm lines of every area, then the lines of the message buffer.
 */
public class MemAlarmFragment extends ListFragment {
	private final ArrayList<String> items = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, items));
		refreshArea(-1);
	}

	/** Called by Connect when the lines of an area (index 0..14, or -1 for the messages) are complete; rebuilds the list. */
	public void refreshArea(int index) {
		PanelState model = ConnectionTaskFragment.zoneModel;
		items.clear();
		for (PanelState.AreaEntry area : model.areas)
			for (int i = 0; i < area.eventCount; i++)
				items.add(area.name + ": " + area.lines[i]);
		for (int i = 0; i < model.messageBuffer.count; i++)
			items.add(getString(R.string.mem_alarm_messages) + ": " + model.messageBuffer.lines[i]);
		if (getListAdapter() != null)
			((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Connect refreshes this screen while MEM_ALARM_AREA is current.
		ConnectionTaskFragment.currentListType = AppEnums.Screen.MEM_ALARM_AREA;
	}
}
