package com.syvoria.unica;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * Edit field for the PIN of the settings screen. SetupFragment keeps the value in Connect.Pin and
 * shows it masked; on OK the PIN is stored as a token (Gm8Crypt in PIN mode), which MainActivity
 * decrypts at the next start.
 */
public class TokenEditTextPreference extends EditTextPreference {
	public TokenEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (!positiveResult) return;
		Connect c = ConnectionTaskFragment.connection;
		getSharedPreferences().edit().putInt("userlen", c.Pin.length()).apply();
		c.PinBB = c.jstrToC(c.Pin);
		c.TokMode = 1;
		c.DeviceIndex = -1;
		c.Gm8Crypt();
	}
}
