package com.syvoria.unica;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * Edit field for the PIN token of the settings screen; SetupFragment keeps the value in
 * Connect.Pin and shows it masked in the summary.
 */
public class TokenEditTextPreference extends EditTextPreference {
	public TokenEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
