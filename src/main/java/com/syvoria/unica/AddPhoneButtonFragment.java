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

/**
 * Edits the name, mail number and zone number in ConnectionTaskFragment.dataCache.
 */
public class AddPhoneButtonFragment extends BaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private PhoneListener listener;


    public interface PhoneListener
    {
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.a(inflater, container, savedInstanceState);
        if(v!=null)
            v.setBackgroundResource(R.drawable.back_shape);
        return v;
    }

    @Override
    public void a(Context context) {
        super.a(context);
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
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        addPreferencesFromResource(R.layout.fragment_add_phone_button);

        EditTextPreference editPrefName = (EditTextPreference) findPreference(a(R.string.keyButtonName));
        ListPreference listPrefMailNumber = (ListPreference) findPreference(a(R.string.keyButtonMailNumber));
        EditTextPreference editPrefZoneNumber = (EditTextPreference) findPreference(a(R.string.keyButtonZoneNumber));

        // Device data is kept per statusCode in "device_data_" + statusCode. Mode 0 is
        // Context.MODE_PRIVATE. A missing model reads as "" and gets the longer list.
        SharedPreferences prefs = k().getSharedPreferences("device_data_" + ConnectionTaskFragment.statusCode, 0);
        String model = prefs.getString(a(R.string.keyModel), "");

        // Model "One" offers mail numbers 1 to 4 and every other model offers 1 to 8. Entries and
        // values are the same strings, so the stored value is also what the user sees.
        if (model.equals("One")) {
            listPrefMailNumber.setEntries(new CharSequence[]{"1", "2", "3", "4"});
            listPrefMailNumber.setEntryValues(new CharSequence[]{"1", "2", "3", "4"});
        } else {
            listPrefMailNumber.setEntries(new CharSequence[]{"1", "2", "3", "4", "5", "6", "7", "8"});
            listPrefMailNumber.setEntryValues(new CharSequence[]{"1", "2", "3", "4", "5", "6", "7", "8"});
        }
        // A counter other than -1 fills the fields from dataCache, and -1 clears them.
        if(ConnectionTaskFragment.counter != -1)
        {
            editPrefName.setText(ConnectionTaskFragment.dataCache.name);
            listPrefMailNumber.setValue(ConnectionTaskFragment.dataCache.mailNumber);
            editPrefZoneNumber.setText(ConnectionTaskFragment.dataCache.zoneNumber);
        }
        else
        {
            editPrefName.setText("");
            listPrefMailNumber.setValue("");
            editPrefZoneNumber.setText("");
        }
    }

    /**
     * Summaries come from dataCache, and an empty field shows its hint text instead.
     */
    private void updateSummaries() {
        if (ConnectionTaskFragment.dataCache.name.length() > 0)
            findPreference(a(R.string.keyButtonName)).setSummary(ConnectionTaskFragment.dataCache.name);
        else
            findPreference(a(R.string.keyButtonName)).setSummary(a(R.string.sumButtonName));

        if (ConnectionTaskFragment.dataCache.mailNumber.length() > 0)
            findPreference(a(R.string.keyButtonMailNumber)).setSummary(ConnectionTaskFragment.dataCache.mailNumber);
        else
            findPreference(a(R.string.keyButtonMailNumber)).setSummary(a(R.string.sumButtonMailNumber));

        if (ConnectionTaskFragment.dataCache.zoneNumber.length() > 0)
            findPreference(a(R.string.keyButtonZoneNumber)).setSummary(ConnectionTaskFragment.dataCache.zoneNumber);
        else
            findPreference(a(R.string.keyButtonZoneNumber)).setSummary(a(R.string.sumButtonZoneNumber));
    }

    /**
     * Zone number and mail number are required, while name is not. Each empty field shows its own
     * toast, so both can appear together, and any empty field makes this return false.
     */
    public boolean isValid() {

        boolean valid=true;
        if (ConnectionTaskFragment.dataCache.zoneNumber.length()==0)
        {
            valid=false;
            Toast.makeText(k().getApplicationContext(), a(R.string.sumButtonZoneNumber), Toast.LENGTH_LONG).show();
        }
        if (ConnectionTaskFragment.dataCache.mailNumber.length()==0)
        {
            valid=false;
            Toast.makeText(k().getApplicationContext(), a(R.string.sumButtonMailNumber), Toast.LENGTH_LONG).show();
        }
        return valid;
    }

    @Override
    public void c() {
        super.c();
        listener = null;
    }

    @Override
    public void d() {
        super.d();
        updateSummaries();
    }

    /**
     * The value is copied into dataCache before updateSummaries, which reads only dataCache.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if (key.equals(a(R.string.keyButtonName)))
            ConnectionTaskFragment.dataCache.name = sharedPreferences.getString(key, "");
        if (key.equals(a(R.string.keyButtonMailNumber)))
            ConnectionTaskFragment.dataCache.mailNumber = sharedPreferences.getString(key, "");
        if (key.equals(a(R.string.keyButtonZoneNumber)))
            ConnectionTaskFragment.dataCache.zoneNumber = sharedPreferences.getString(key, "");
        updateSummaries();
    }

    /**
     * The listener is registered here and unregistered in v(), and the two must stay paired.
     */
    @Override
    public void u() {
        super.u();
        ConnectionTaskFragment.currentListType = AppEnums.Screen.ADD_PHOTO_BUTTON;
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void v() {
        super.v();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
}
