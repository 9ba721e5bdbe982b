/*
 * Edits one home SMS button through a preference screen whose working copy is the shared
 * ConnectionTaskFragment.commandQueue. onCreate inflates the preferences and seeds them from
 * commandQueue when editIndex is not -1, or blanks them for a new button. While resumed, the
 * fragment listens for preference changes, copies each changed value back into commandQueue and
 * redraws the summaries; onStart draws them once before that. isValid and updateSummaries read
 * commandQueue, not the widgets, so a value reaches them only after it has been written into
 * commandQueue.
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

public class AddHomeSmsButtonFragment extends BaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set in onAttach and cleared in onDetach; HomeSmsListener declares no methods, so nothing
     * here calls through it.
     */
    private HomeSmsListener listener;
    private EditTextPreference namePref;
    private ListPreference typePref;
    private MultiSelectListPreference areasPref;

    /**
     * A host activity must implement this empty interface or onAttach throws.
     */
    public interface HomeSmsListener {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The background is applied only when the superclass returns a view; a null result is
        // passed on unchanged.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if(v!=null)
            v.setBackgroundResource(R.drawable.back_shape);
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that is not an Activity leaves listener null without an error.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                listener = (HomeSmsListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement OnFragmentInteractionListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences must be inflated before the findPreference lookups below, which would
        // otherwise return null.
        addPreferencesFromResource(R.layout.fragment_add_home_sms_button);

        namePref = (EditTextPreference) findPreference(getString(R.string.keyHomeSmsButtonName));
        typePref = (ListPreference) findPreference(getString(R.string.keyHomeSmsButtonType));
        areasPref = (MultiSelectListPreference) findPreference(getString(R.string.keyHomeSmsButtonAreas));

        // The null check keeps equals from failing before a model is known; for model "One" the
        // areas entry is taken off the screen, but areasPref keeps its reference and is still
        // written below.
        if (ConnectionTaskFragment.deviceModel!=null)
        {
            if(ConnectionTaskFragment.deviceModel.equals("One"))
            {
                PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("screen_add_button_home_sms");
                preferenceScreen.removePreference(areasPref);
            }
        }

        // An editIndex other than -1 fills the fields from commandQueue, and -1 clears them.
        if(ConnectionTaskFragment.editIndex != -1)
        {
            // These writes happen before onResume registers the change listener, so they do not
            // flow back into commandQueue through onSharedPreferenceChanged.
            namePref.setText(ConnectionTaskFragment.commandQueue.name);
            typePref.setValue(ConnectionTaskFragment.commandQueue.type);
            areasPref.setValues(ConnectionTaskFragment.commandQueue.values);
        }
        else
        {
            // A new button starts with an empty name, no areas and no type, so values left by an
            // earlier edit do not show; commandQueue itself is not reset here.
            namePref.setText("");
            HashSet<String> set= new HashSet<>();
            areasPref.setValues(set);
            typePref.setValue("");
        }
    }

    /**
     * Summaries come from commandQueue: each field shows its stored value when non-empty, or its
     * hint string otherwise.
     */
    private void updateSummaries() {
        if (ConnectionTaskFragment.commandQueue.name.length() > 0)
            namePref.setSummary(ConnectionTaskFragment.commandQueue.name);
        else
            namePref.setSummary(getString(R.string.sumButtonName));

        if (ConnectionTaskFragment.commandQueue.type.length() > 0)
            typePref.setSummary(typePref.getEntry());
        else
            typePref.setSummary(getString(R.string.sumHomeSmsButtonType));

        // Each area string is parsed to an int and joined in the set's iteration order, e.g.
        // {"03","7"} gives "3, 7" or "7, 3"; a non-numeric entry makes parseInt throw
        // NumberFormatException.
        if (ConnectionTaskFragment.commandQueue.values.size() > 0) {
            StringBuilder summaryBuilder = new StringBuilder();
            for (CharSequence s : ConnectionTaskFragment.commandQueue.values) {
                summaryBuilder.append(Integer.parseInt(s.toString()));
                summaryBuilder.append(", ");
            }
            // Drops the trailing ", " left by the last pass; the size check above ensures at least
            // one was appended.
            summaryBuilder.setLength(summaryBuilder.length() - 2);
            areasPref.setSummary(summaryBuilder.toString());
        } else
            areasPref.setSummary(getString(R.string.textSelectArea));
    }

    /**
     * Only the name is required: an empty name shows the name hint as a long toast and returns
     * false. getActivity must be non-null, so call this while attached.
     */
    public boolean isValid() {
        if (ConnectionTaskFragment.commandQueue.name.length() > 0)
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
        super.onStart();
        // The change listener is not registered yet at this point, so this draws the summaries for
        // whatever commandQueue holds.
        updateSummaries();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Each key is matched on its own, so only the changed field is copied into commandQueue;
        // any other key only triggers the summary redraw.
        if (key.equals(getString(R.string.keyHomeSmsButtonName)))
            ConnectionTaskFragment.commandQueue.name = sharedPreferences.getString(key, "");
        if (key.equals(getString(R.string.keyHomeSmsButtonType)))
            ConnectionTaskFragment.commandQueue.type = sharedPreferences.getString(key, "");
        if (key.equals(getString(R.string.keyHomeSmsButtonAreas)))
            ConnectionTaskFragment.commandQueue.values = sharedPreferences.getStringSet(key, new HashSet<String>());
        updateSummaries();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume so the shared currentListType names this screen again after another
        // one was shown.
        ConnectionTaskFragment.currentListType = AppEnums.Screen.ADD_HOME_SMS_BUTTON;
        // Registering in onResume and unregistering in onPause limits writes into commandQueue to
        // the time this screen is in front.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
}
