/*
 * Edits one phone button through a preference screen whose working copy is the shared
 * ConnectionTaskFragment.dataCache, holding a name, a mail number and a zone number. onCreate
 * inflates the preferences, sizes the mail number list by the device model saved for the current
 * deviceIndex, then seeds the fields from dataCache when editing or blanks them for a new button.
 * While resumed, each preference change is copied into dataCache and the summaries are redrawn;
 * isValid then checks dataCache for the two numbers.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.syvoria.common.BaseFragment;
import com.syvoria.mysentinel.R;

public class AddPhoneButtonFragment extends BaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set in onAttach and cleared in onDetach; PhoneListener declares no methods, so it is never
     * called.
     */
    private PhoneListener listener;


    /**
     * A host activity must implement this empty interface or onAttach throws.
     */
    public interface PhoneListener
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The background is applied only when the superclass returns a view.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if(v!=null)
            v.setBackgroundResource(R.drawable.back_shape);
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                listener = (PhoneListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement OnFragmentInteractionListener");
            }
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences must be inflated before the lookups below, which would otherwise return
        // null.
        addPreferencesFromResource(R.layout.fragment_add_phone_button);

        // Kept as locals; updateSummaries finds the same preferences again by key each time it
        // runs.
        EditTextPreference editPrefName = (EditTextPreference) findPreference(getString(R.string.keyButtonName));
        ListPreference listPrefMailNumber = (ListPreference) findPreference(getString(R.string.keyButtonMailNumber));
        EditTextPreference editPrefZoneNumber = (EditTextPreference) findPreference(getString(R.string.keyButtonZoneNumber));

        // Device data is kept per deviceIndex in "device_data_" + deviceIndex. Mode 0 is
        // Context.MODE_PRIVATE. A missing model reads as "" and gets the longer list.
        SharedPreferences prefs = getActivity().getSharedPreferences("device_data_" + ConnectionTaskFragment.deviceIndex, 0);
        String model = prefs.getString(getString(R.string.keyModel), "");

        // Model "One" offers mail numbers 1 to 4 and every other model 1 to 8. Entries and entry
        // values are the same strings, so the stored value is the number itself.
        if (model.equals("One")) {
            listPrefMailNumber.setEntries(new CharSequence[]{"1", "2", "3", "4"});
            listPrefMailNumber.setEntryValues(new CharSequence[]{"1", "2", "3", "4"});
        } else {
            listPrefMailNumber.setEntries(new CharSequence[]{"1", "2", "3", "4", "5", "6", "7", "8"});
            listPrefMailNumber.setEntryValues(new CharSequence[]{"1", "2", "3", "4", "5", "6", "7", "8"});
        }
        // An editIndex other than -1 fills the fields from dataCache, and -1 clears them.
        if(ConnectionTaskFragment.editIndex != -1)
        {
            // These writes run before onResume registers the listener, so they do not feed back
            // into dataCache.
            editPrefName.setText(ConnectionTaskFragment.dataCache.name);
            listPrefMailNumber.setValue(ConnectionTaskFragment.dataCache.mailNumber);
            editPrefZoneNumber.setText(ConnectionTaskFragment.dataCache.zoneNumber);
        }
        else
        {
            // A new button starts blank so values from an earlier edit do not show; dataCache
            // itself is left as it is.
            editPrefName.setText("");
            listPrefMailNumber.setValue("");
            editPrefZoneNumber.setText("");
        }
    }

    /**
     * Each summary shows the raw dataCache string when non-empty, e.g. mail number "3" shows "3",
     * or the field's hint when empty.
     */
    private void updateSummaries() {
        if (ConnectionTaskFragment.dataCache.name.length() > 0)
            findPreference(getString(R.string.keyButtonName)).setSummary(ConnectionTaskFragment.dataCache.name);
        else
            findPreference(getString(R.string.keyButtonName)).setSummary(getString(R.string.sumButtonName));

        if (ConnectionTaskFragment.dataCache.mailNumber.length() > 0)
            findPreference(getString(R.string.keyButtonMailNumber)).setSummary(ConnectionTaskFragment.dataCache.mailNumber);
        else
            findPreference(getString(R.string.keyButtonMailNumber)).setSummary(getString(R.string.sumButtonMailNumber));

        if (ConnectionTaskFragment.dataCache.zoneNumber.length() > 0)
            findPreference(getString(R.string.keyButtonZoneNumber)).setSummary(ConnectionTaskFragment.dataCache.zoneNumber);
        else
            findPreference(getString(R.string.keyButtonZoneNumber)).setSummary(getString(R.string.sumButtonZoneNumber));
    }

    /**
     * Zone and mail numbers are checked separately so each missing one gets its own long toast;
     * e.g. both empty shows two toasts and returns false. The name is not required.
     */
    public boolean isValid() {

        boolean valid=true;
        if (ConnectionTaskFragment.dataCache.zoneNumber.length()==0)
        {
            valid=false;
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.sumButtonZoneNumber), Toast.LENGTH_LONG).show();
        }
        if (ConnectionTaskFragment.dataCache.mailNumber.length()==0)
        {
            valid=false;
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.sumButtonMailNumber), Toast.LENGTH_LONG).show();
        }
        return valid;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Draws the summaries before the listener is registered, so the first display matches
        // dataCache.
        updateSummaries();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Each key is matched on its own and only the changed field is copied into dataCache;
        // every call ends with a summary redraw.
        if (key.equals(getString(R.string.keyButtonName)))
            ConnectionTaskFragment.dataCache.name = sharedPreferences.getString(key, "");
        if (key.equals(getString(R.string.keyButtonMailNumber)))
            ConnectionTaskFragment.dataCache.mailNumber = sharedPreferences.getString(key, "");
        if (key.equals(getString(R.string.keyButtonZoneNumber)))
            ConnectionTaskFragment.dataCache.zoneNumber = sharedPreferences.getString(key, "");
        updateSummaries();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume so the shared currentListType is updated when this screen returns to
        // the front.
        ConnectionTaskFragment.currentListType = AppEnums.Screen.ADD_PHOTO_BUTTON;
        // Registered only while resumed, so changes reach dataCache only while this screen is in
        // front.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
}
