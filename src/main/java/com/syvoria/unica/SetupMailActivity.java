package com.syvoria.unica;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.syvoria.mysentinel.R;

import java.io.InputStream;
import java.util.Properties;

/**
 * Loads a device settings file (key=value lines, as received by mail) into the first empty device
 * slot "device_data_<n>", then returns to MainActivity, which keeps its user and password as the
 * editor's Save does. With the extra "showOptions" the user chooses between loading and going
 * back; without it the file chooser opens at once.
 */
public class SetupMailActivity extends Activity {
	private static final int PICK_FILE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_mail_activity);
		findViewById(R.id.setupMailLoad).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickFile();
			}
		});
		findViewById(R.id.setupMailBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backToMain(-1);
			}
		});
		if (savedInstanceState == null && !getIntent().getBooleanExtra("showOptions", false))
			pickFile();
	}

	private void pickFile() {
		startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), PICK_FILE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != PICK_FILE || resultCode != RESULT_OK || data == null || data.getData() == null) return;
		Properties settings = new Properties();
		try (InputStream in = getContentResolver().openInputStream(data.getData())) {
			settings.load(in);
		} catch (Exception e) {
			Toast.makeText(this, R.string.setup_mail_error, Toast.LENGTH_LONG).show();
			return;
		}
		int device = -1;
		for (int i = 0; i < 50; i++) {
			SharedPreferences prefs = getSharedPreferences("device_data_" + i, MODE_PRIVATE);
			if (!prefs.getAll().isEmpty()) continue;
			SharedPreferences.Editor editor = prefs.edit();
			for (String key : settings.stringPropertyNames())
				editor.putString(key, settings.getProperty(key));
			editor.apply();
			Toast.makeText(this, R.string.setup_mail_loaded, Toast.LENGTH_LONG).show();
			device = i;
			break;
		}
		backToMain(device);
	}

	/** device: the slot just loaded, whose user and password MainActivity moves into its token; -1 for none. */
	private void backToMain(int device) {
		startActivity(new Intent(this, MainActivity.class).putExtra("device", device).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
		finish();
	}
}
