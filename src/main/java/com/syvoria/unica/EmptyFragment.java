package com.syvoria.unica;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvoria.mysentinel.R;

public class EmptyFragment extends android.support.v4.a.i {
	
	@Override
	public View a(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState){
		return inflater.inflate(R.layout.empty_fragment, container, false);
	}
	
	/**
	 * Shows the select-device prompt when at least one device is stored, otherwise no text.
	 * Depends on loadDevices having set retryCount.
	 */
	public void updateEmptyText() {
		TextView selectDeviceText = (TextView) k().findViewById(R.id.idNoDevices);
		if(AppGlobals.retryCount > 0)
			selectDeviceText.setText(R.string.selectDevice);
		else
			selectDeviceText.setText("");
	}
	
	@Override
	public void d() {
		super.d();
		updateEmptyText();
	}
	@Override
	public void u() {
		super.u();
		AppGlobals.currentListType = AppEnums.Screen.EMPTY;
	}
}
