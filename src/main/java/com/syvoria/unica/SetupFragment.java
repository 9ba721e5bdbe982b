/*
 * Shows the settings screen from the private preferences file named "device_data_". The PIN entry
 * displays one asterisk per character; a change is copied into connection.Pin, and the handler
 * returns false so the preference itself does not keep the new value. The load-settings entry
 * opens SetupMailActivity and finishes the current activity. The fingerprint option is removed
 * when the device has no sensor. The language summary is filled in onStart and updated through a
 * change listener that is registered in onResume and removed in onPause.
 */
package com.syvoria.unica;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvoria.common.BaseFragment;
import com.syvoria.mysentinel.R;
import com.syvoria.unica.AppEnums.Screen;

/**
 * Settings screen
 */
public class SetupFragment extends BaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	private PreferenceManager preferenceManager;
	private SharedPreferences sharedPreferences;

	/**
	 * Any code other than the four listed, "en" included, maps to English; for example, "pt" gives
	 * langEng.
	 */
	private String languageName(String code) {
		switch (code) {
			case "it":  return getString(R.string.langIt);
			case "de":  return getString(R.string.langDe);
			case "es":  return getString(R.string.langEs);
			case "fr":  return getString(R.string.langFr);
		}
		return getString(R.string.langEng);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHomeEnabled(true);
		View view = super.onCreateView(inflater, container, savedInstanceState);
		if (view != null)
			view.setBackgroundResource(R.drawable.back_shape);

		return view;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		preferenceManager = getPreferenceManager();
		// The file name and mode are set before addPreferencesFromResource so the added
		// preferences use that file.
		preferenceManager.setSharedPreferencesName("device_data_");
		preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);

		addPreferencesFromResource(R.layout.setup_fragment);
		sharedPreferences = preferenceManager.getSharedPreferences();
		TokenEditTextPreference tp = (TokenEditTextPreference) findPreference(getString(R.string.keyPin));
		// The summary masks the current PIN; for example, "1234" shows as "****".
		int len = ConnectionTaskFragment.connection.Pin.length();
		StringBuilder sb = new StringBuilder(len);
		for (int i = 0; i < len; i++) {
			sb.append("*");
		}
		tp.setSummary(sb.toString());
		tp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Show asterisks in summary
                String value = newValue.toString();
				ConnectionTaskFragment.connection.Pin = value;
				int len = value.length();
				StringBuilder sb = new StringBuilder(len);
				for (int i = 0; i < len; i++) {
					sb.append("*");
				}
				preference.setSummary(sb.toString());
				// Returning false stops the preference from storing the value.
				return false;
			}
		});

		Preference loadSettings = findPreference("load_settings_file");
        if (loadSettings != null) {
            loadSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(getActivity(), SetupMailActivity.class);
					// The activity starts in a new task and the current one finishes, so the
					// settings screen does not stay underneath it.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("showOptions", true);
					startActivity(intent);
					getActivity().finish();
                    return false;
                }
            });
        }

        boolean hasFingerprintSensor = false;
		// FingerprintManager exists only from API 23, so older devices always lose the fingerprint
		// option.
		if (Build.VERSION.SDK_INT >= 23) {
			FingerprintManager fingerprintManager = (FingerprintManager) getActivity().getSystemService(Context.FINGERPRINT_SERVICE);
			hasFingerprintSensor = (fingerprintManager != null && fingerprintManager.isHardwareDetected());
		}
		if (!hasFingerprintSensor) {
			// Delete fingerprint option
            Preference fingerprint = findPreference("key_fingerprint");
            PreferenceScreen pscr = (PreferenceScreen) findPreference("setupPreferenceScreen");
            pscr.removePreference(fingerprint);
        }
	}

	@Override
	public void onStart() {
		super.onStart();
		// Re-read on each start so the language summary reflects the stored code, defaulting to
		// "en".
		sharedPreferences = preferenceManager.getSharedPreferences();
		// Set current language name
		String langCode = sharedPreferences.getString(getString(R.string.keyLanguage), "en");
		String text = languageName(langCode);
		findPreference(getString(R.string.keyLanguage)).setSummary(text);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Preference pref = findPreference(key);

		// The exact class is compared, so only a plain ListPreference qualifies, and any such key
		// is treated as a language choice.
		if (pref != null && pref.getClass() == ListPreference.class) {
			MainActivity.applyLocale(MainActivity.loadLocale(sharedPreferences, key), getActivity().getBaseContext());
			// A missing value reads as "", which maps to English.
			String text = languageName(sharedPreferences.getString(key, ""));
			pref.setSummary(text);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		ConnectionTaskFragment.currentListType = Screen.SETTINGS;
		// Registration here is paired with removal in onPause, so changes are handled only while
		// the screen is resumed.
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
	}
}
