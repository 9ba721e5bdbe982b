/*
 * Gates the app behind the stored PIN. The OK button compares the typed text with Connect.Pin.
 * While the screen is in the foreground, an optional fingerprint check runs through
 * FingerprintHandler, and onFingerprintAuthenticated is its success path. Both paths set RESULT_OK
 * and finish.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.syvoria.mysentinel.R;

/**
 * PIN screen. It ends with RESULT_OK only after the PIN held in Connect.Pin is typed, or after a
 * fingerprint is accepted when the "key_fingerprint" setting is on; back ends it with RESULT_CANCELED.
 */
public class LoginActivity extends Activity {
	private EditText pinText;
	private FingerprintHandler fingerprintHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		pinText = (EditText) findViewById(R.id.loginPin);
		findViewById(R.id.loginOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Connect connection = ConnectionTaskFragment.connection;
				// A missing connection or PIN becomes an empty string, and the length check below
				// rejects it, so the button cannot succeed without a PIN.
				String pin = connection == null || connection.Pin == null ? "" : connection.Pin;
				if (pin.length() > 0 && pin.equals(pinText.getText().toString())) {
					setResult(RESULT_OK);
					finish();
				} else {
					// A wrong PIN clears the field and keeps the screen open for another try.
					pinText.setText("");
					Toast.makeText(LoginActivity.this, R.string.login_wrong_pin, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The switch is read from the shared "device_data_" preferences; when it is off, no
		// fingerprint listening starts.
		if (!getSharedPreferences("device_data_", MODE_PRIVATE).getBoolean("key_fingerprint", false)) return;
		FingerprintManager manager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
		if (manager != null && manager.isHardwareDetected()) {
			fingerprintHandler = new FingerprintHandler(this);
			fingerprintHandler.startAuthentication(manager, null);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancelled here and recreated in onResume, so listening happens only while the screen is
		// visible.
		if (fingerprintHandler != null) fingerprintHandler.cancelAuthentication();
		fingerprintHandler = null;
	}

	public void onFingerprintAuthenticated() {
		setResult(RESULT_OK);
		finish();
	}
}
