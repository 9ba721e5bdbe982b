/*
 * Runs a fingerprint authentication for LoginActivity and reports its outcome. Success calls back
 * into the activity, and failures, help hints and errors appear as long toasts.
 * startAuthentication clears cancelled and creates a fresh CancellationSignal.
 * cancelAuthentication sets cancelled and fires that signal, so the error the cancel produces
 * stays silent.
 */
package com.syvoria.unica;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.Toast;

import com.syvoria.mysentinel.R;

@TargetApi(23)
public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

    private CancellationSignal cancellationSignal;
    private LoginActivity activity;
	// Set when the authentication is cancelled on purpose, so that the resulting error is not shown
	private boolean cancelled;

    public FingerprintHandler(LoginActivity activity) {
        this.activity = activity;
    }

    public void cancelAuthentication() {
    	cancelled = true;
		if(null != cancellationSignal)
			cancellationSignal.cancel();
	}

    public void startAuthentication(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {
    	cancelled = false;
        cancellationSignal = new CancellationSignal();

        // Without the USE_FINGERPRINT permission it returns without authenticating. The new signal
        // is still kept, so a later cancelAuthentication has one to cancel.
        if (android.support.v4.app.ActivityCompat.checkSelfPermission(activity, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

	@Override
	public void onAuthenticationError(int errMsgId, CharSequence errString) {
		if(!cancelled)
			Toast.makeText(activity, activity.getString(R.string.fingAuthError) + errString, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onAuthenticationFailed() {
		// A finger that is read but not recognised does not end the session, so this toast can
		// appear several times in one attempt.
		Toast.makeText(activity, activity.getString(R.string.fingAuthFailed), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
		Toast.makeText(activity, activity.getString(R.string.fingAuthHelp) + helpString, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
		activity.onFingerprintAuthenticated();
	}
}
