/*
 * Shows GSM details for the connected panel. It fills a title, the remaining credit and the
 * remaining days from the shared ConnectionTaskFragment.zoneModel, lights a five-bar signal meter
 * from that model's gsmLevel code, and on resume records GSM as the current screen.
 */
package com.syvoria.unica;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvoria.common.ResourceLookup;
import com.syvoria.mysentinel.R;

public class GsmFragment extends android.support.v4.app.Fragment {
	
	public GsmFragment() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_gsm, container, false);
		
		TextView titleHeader = (TextView) view.findViewById(R.id.infoTitleInt);
		titleHeader.setText(R.string.barGsm);
		
		TextView tv = (TextView) view.findViewById(R.id.idRemainingCredit);
		tv.setText(ConnectionTaskFragment.zoneModel.remainingCredit);

		tv = (TextView) view.findViewById(R.id.idDaysAfter);
		tv.setText(ConnectionTaskFragment.zoneModel.remainingDays);
		
		// Bar i is on when the level code is at least i+2. A code of 4 lights bars 0 to 2, a code
		// of 1 or less lights none, and 6 or more lights all five. Bars whose id finds no view are
		// skipped.
		for (int i = 0; i < 5; i++) {
			String textViewID = "idSignalLevel_" + i;
			tv = (TextView) view.findViewById(ResourceLookup.getResourceId(getActivity(), textViewID, "id"));
			if (tv != null) {
				tv.setBackgroundResource(ConnectionTaskFragment.zoneModel.gsmLevel.getCode() < i+2 ? R.drawable.background_gsm_off : R.drawable.background_gsm_on);
			}
		}
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		ConnectionTaskFragment.currentListType = AppEnums.Screen.GSM;
	}
}
