/*
 * Lets the user edit one device slot's settings on a preference screen bound to that slot's
 * private preference file. onCreate binds the PreferenceManager to the file and keeps its
 * SharedPreferences in prefs. onStart fills the name and phone summaries once, and between
 * onResume and onPause every stored change refreshes them again.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvoria.common.BaseFragment;
import com.syvoria.mysentinel.R;

/**
 * Edits the preference file of the slot in ConnectionTaskFragment.deviceIndex and shows the stored name and
 * phone as summaries.
 */
public class EditVigilFragment extends BaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	private SharedPreferences prefs;
	
	/**
	 * A preference missing from the screen is skipped. A key with no stored value falls back to
	 * the prompt string, so with no "vigil_phone" stored the summary shows
	 * R.string.sumPhoneNumber.
	 */
	private void updateSummaries() {
		Preference nameButtonPreference = findPreference("vigil_name");
		if(nameButtonPreference != null)
			nameButtonPreference.setSummary( prefs.getString("vigil_name", getString(R.string.sumButtonName)) );
		Preference phoneNumberButtonPreference = findPreference("vigil_phone");
		if(phoneNumberButtonPreference != null)
			phoneNumberButtonPreference.setSummary( prefs.getString("vigil_phone", getString(R.string.sumPhoneNumber)) );		
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState){
		View root = super.onCreateView(inflater, container, savedInstanceState);
		if(root != null) {
			root.setBackgroundResource(R.drawable.back_shape);
		}
		return root;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		String prefName = "device_data_" + ConnectionTaskFragment.deviceIndex;
		PreferenceManager prefMgr = getPreferenceManager();
		// The file name must be set before addPreferencesFromResource so the inflated preferences
		// read and write "device_data_<deviceIndex>".
		prefMgr.setSharedPreferencesName(prefName);
		prefMgr.setSharedPreferencesMode(Activity.MODE_PRIVATE);

		addPreferencesFromResource(R.layout.fragment_edit_vigil_pref);

		// prefs is set only here, and updateSummaries, onResume and onPause all read it.
		prefs = prefMgr.getSharedPreferences();
	}

	@Override
	public void onStart() {
		super.onStart();
		updateSummaries();
	}

	/*CALLBACKS*/

	/* ============================ */
	/* ======= LISTENERS ======== */
	/* ============================ */


	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		updateSummaries();		
	}
	@Override
	public void onResume() {
		super.onResume();
		ConnectionTaskFragment.currentListType = AppEnums.Screen.EDIT_VIGIL;
		// The listener is added here and removed in onPause, so summaries follow changes only
		// while the fragment is resumed.
		prefs.registerOnSharedPreferenceChangeListener(this);		
	}
	@Override
	public void onPause() {
		super.onPause();
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}
}
