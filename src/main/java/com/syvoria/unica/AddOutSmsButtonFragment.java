/*
 * Edits one outgoing SMS button on a preference screen, using the shared
 * ConnectionTaskFragment.alarmStore as its working copy. onCreate inflates the preferences, seeds
 * them from alarmStore when editIndex is not -1 or blanks them otherwise, and shows the id list
 * only when alarmStore.type is neither "out_query" nor empty. While resumed, each preference
 * change is copied into alarmStore, a type change shows or hides the id list again, and the
 * summaries are redrawn. isValid and the summaries read alarmStore rather than the widgets.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.HashSet;

import com.syvoria.common.BaseFragment;
import com.syvoria.mysentinel.R;

public class AddOutSmsButtonFragment extends BaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set in onAttach and cleared in onDetach; OutSmsListener declares no methods, so it is never
     * called.
     */
    private OutSmsListener listener;
    private EditTextPreference namePref;
    private ListPreference typePref;
    private MultiSelectListPreference areasPref;

    /**
     * A host activity must implement this empty interface or onAttach throws.
     */
    public interface OutSmsListener {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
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
                listener = (OutSmsListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement OnFragmentInteractionListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences must be inflated before the findPreference lookups below.
        addPreferencesFromResource(R.layout.fragment_add_out_sms_button);

        namePref = (EditTextPreference) findPreference(getString(R.string.keyOutSmsButtonName));
        typePref = (ListPreference) findPreference(getString(R.string.keyOutSmsButtonType));
        areasPref = (MultiSelectListPreference) findPreference(getString(R.string.keyOutSmsButtonId));

        // editIndex -1 means a new button and blanks the fields; any other value seeds them from
        // alarmStore. Both run before onResume registers the listener, so alarmStore is not
        // changed by these writes.
        if(ConnectionTaskFragment.editIndex != -1)
        {
            namePref.setText(ConnectionTaskFragment.alarmStore.name);
            typePref.setValue(ConnectionTaskFragment.alarmStore.type);
            areasPref.setValues(ConnectionTaskFragment.alarmStore.values);
        }
        else
        {
            namePref.setText("");
            typePref.setValue("");
            HashSet<String> set= new HashSet<>();
            areasPref.setValues(set);
        }

        // Visibility follows alarmStore.type, not the type widget just set, so for a new button it
        // depends on what alarmStore already holds: e.g. "out_query" or "" hides the id list, any
        // other type adds it.
        PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("screen_add_button_out_sms");
        if(ConnectionTaskFragment.alarmStore.type.equals("out_query")||ConnectionTaskFragment.alarmStore.type.equals(""))
        preferenceScreen.removePreference(areasPref);

        else
            preferenceScreen.addPreference(areasPref);
    }

    private void updateSummaries() {
        if (ConnectionTaskFragment.alarmStore.name.length() > 0)
            namePref.setSummary(ConnectionTaskFragment.alarmStore.name);
        else
            namePref.setSummary(getString(R.string.sumButtonName));

        // getEntry shows the chosen type's label; the empty case reuses the home SMS type hint.
        if (ConnectionTaskFragment.alarmStore.type.length() > 0)
            typePref.setSummary(typePref.getEntry());
        else
            typePref.setSummary(getString(R.string.sumHomeSmsButtonType));

        // Ids are parsed to ints and joined with ", " in set order, e.g. {"2","10"} gives "2, 10"
        // or "10, 2", then the last separator is cut off. A non-numeric id makes parseInt throw.
        if (ConnectionTaskFragment.alarmStore.values.size() > 0) {
            StringBuilder summaryBuilder = new StringBuilder();
            for (CharSequence s : ConnectionTaskFragment.alarmStore.values) {
                summaryBuilder.append(Integer.parseInt(s.toString()));
                summaryBuilder.append(", ");
            }
            summaryBuilder.setLength(summaryBuilder.length() - 2);
            areasPref.setSummary(summaryBuilder.toString());
        } else
            areasPref.setSummary(getString(R.string.sumButtonNumbers));
    }

    /**
     * An empty name shows its toast and blocks saving.
     */
    public boolean isValid() {
        if (ConnectionTaskFragment.alarmStore.name.length() > 0)
            return true;
        Toast.makeText(getActivity().getApplicationContext(), getString(R.string.sumButtonName), Toast.LENGTH_LONG).show();
        return false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onStart() {
        // Draws the summaries before onResume registers the listener, so the first display matches
        // alarmStore.
        super.onStart();
        updateSummaries();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if (key.equals(getString(R.string.keyOutSmsButtonName)))
            ConnectionTaskFragment.alarmStore.name = sharedPreferences.getString(key, "");
        // A type change also re-evaluates the id list; unlike onCreate, only "out_query" hides it
        // here, so any other value, empty included, shows it.
        if (key.equals(getString(R.string.keyOutSmsButtonType))) {
            ConnectionTaskFragment.alarmStore.type = sharedPreferences.getString(key, "");
            PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("screen_add_button_out_sms");
            if (ConnectionTaskFragment.alarmStore.type.equals("out_query"))
                preferenceScreen.removePreference(areasPref);
            else
                preferenceScreen.addPreference(areasPref);
        }
        // The id set replaces alarmStore.values as a whole; a missing key yields an empty set.
        if (key.equals(getString(R.string.keyOutSmsButtonId)))
            ConnectionTaskFragment.alarmStore.values = sharedPreferences.getStringSet(key, new HashSet<String>());
        updateSummaries();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume so the shared currentListType names this screen again.
        ConnectionTaskFragment.currentListType = AppEnums.Screen.ADD_OUT_SMS_BUTTON;
        // Registered only while resumed, so changes reach alarmStore only while this screen is in
        // front.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
}
