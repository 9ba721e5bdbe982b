package com.syvoria.unica;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvoria.mysentinel.R;

public class EmptyFragment extends android.support.v4.app.Fragment {
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState){
		return inflater.inflate(R.layout.empty_fragment, container, false);
	}
	
	/**
	 * Shows the select-device prompt when at least one device is stored, otherwise no text.
	 * Depends on loadDevices having set deviceCount.
	 */
	public void updateEmptyText() {
		TextView selectDeviceText = (TextView) getActivity().findViewById(R.id.idNoDevices);
		if(ConnectionTaskFragment.deviceCount > 0)
			selectDeviceText.setText(R.string.selectDevice);
		else
			selectDeviceText.setText("");
	}
	
	@Override
	public void onStart() {
		super.onStart();
		updateEmptyText();
	}
	@Override
	public void onResume() {
		super.onResume();
		ConnectionTaskFragment.currentListType = AppEnums.Screen.EMPTY;
	}
}
