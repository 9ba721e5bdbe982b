/*
 * Robolectric tests of the settings screen: a PIN that guards the next start, the language choice,
 * fingerprint login, and importing a device from a settings file that then connects to a PanelSim.
 * openSettings opens SetupFragment from the options menu. The PIN test chains three MainActivity
 * starts to cover no prompt, a wrong PIN, the right PIN and a cancel. Activities started for a
 * result are built by hand from the recorded intent, and their result is fed back with
 * receiveResult.
 */
package com.syvoria.unica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.syvoria.mysentinel.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static SetupFragment openSettings(MainActivity activity) {
        // The menu click commits a fragment transaction; idling the looper applies it before
        // fragment_container is looked up.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        shadowOf(Looper.getMainLooper()).idle();
        return (SetupFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Builds a fresh LoginActivity from the same intent on each call, so the wrong and right PINs
     * are tried on separate screens.
     */
    private static LoginActivity typePin(Intent login, String pin) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        ((EditText) activity.findViewById(R.id.loginPin)).setText(pin);
        activity.findViewById(R.id.loginOk).performClick();
        return activity;
    }

    @Test
    public void pinSetInSettingsIsAskedAtTheNextStart() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        SetupFragment setup = openSettings(first);
        ((ListView) setup.getView()).performItemClick(null, 0, 0);
        // Tapping row 0 opened the PIN preference's dialog, which is the latest dialog shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TokenEditTextPreference) setup.findPreference(first.getString(R.string.keyPin))).getEditText().setText("1234");
        // The positive button stores the text typed into the preference's EditText.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The summary masks the PIN with one asterisk per digit: "1234" gives "****".
        assertEquals("****", setup.findPreference(first.getString(R.string.keyPin)).getSummary());
        // Setting the PIN starts nothing on the running activity; the prompt belongs only to the
        // next start.
        assertTrue(shadowOf(first).getNextStartedActivity() == null);

        ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).setup();
        // The next MainActivity must start LoginActivity for a result.
        Intent login = shadowOf(next.get()).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        LoginActivity wrong = typePin(login, "1111");
        // "1111" does not match, so the login screen stays open and shows the login_wrong_pin
        // toast.
        assertFalse(wrong.isFinishing());
        assertEquals(wrong.getString(R.string.login_wrong_pin), ShadowToast.getTextOfLatestToast());
        LoginActivity right = typePin(login, "1234");
        assertTrue(right.isFinishing());
        // The right PIN finishes the login, and its result code is handed back; with it
        // MainActivity keeps running.
        shadowOf(next.get()).receiveResult(login, shadowOf(right).getResultCode(), null);
        assertFalse(next.get().isFinishing());

        MainActivity third = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginActivity back = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        // Back on the login screen cancels it, and the MainActivity that receives RESULT_CANCELED
        // finishes.
        back.onBackPressed();
        shadowOf(third).receiveResult(login, shadowOf(back).getResultCode(), null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
        assertTrue(third.isFinishing());
    }

    @Test
    public void choosingItalianShowsTheDeviceListInItalian() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SetupFragment setup = openSettings(activity);
        ((ListPreference) setup.findPreference(activity.getString(R.string.keyLanguage))).setValue("it");
        // Leaving settings with the language set to "it" redraws the device list. Its empty view
        // then shows the Italian text.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Nessun dispositivo. Tocca qui per aggiungerne uno",
                ((TextView) activity.findViewById(android.R.id.empty)).getText().toString());
    }

    @Test
    public void fingerprintOptionOnLetsARecognisedFingerIn() {
        Context app = RuntimeEnvironment.getApplication();
        // The fingerprint manager's shadow lets the test report hardware and drive authentication
        // outcomes by hand.
        ShadowFingerprintManager finger = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
        finger.setIsHardwareDetected(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.USE_FINGERPRINT);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) openSettings(main).getView()).performItemClick(null, 2, 0);
        // A LoginActivity started with no PIN intent, after the fingerprint option was switched on
        // through row 2.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A failed match only shows fingAuthFailed and leaves the screen open; a match finishes it
        // with RESULT_OK.
        finger.authenticationFails();
        assertEquals(login.getString(R.string.fingAuthFailed), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        finger.authenticationSucceeds();
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    /** A settings file's device is listed with its user, keeps user and password only in its token and connects. */
    @Test
    public void settingsFileLoadsIntoANewDeviceSlot() throws Exception {
        com.syvoria.panelsim.PanelSim panel = new com.syvoria.panelsim.PanelSim("stubs/panel/panel.json", 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) openSettings(main).getView()).performItemClick(null, 2, 0);
        // Row 2 finishes MainActivity and starts SetupMailActivity, which is built from the
        // recorded intent.
        assertTrue(main.isFinishing());
        SetupMailActivity mail = Robolectric.buildActivity(SetupMailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        mail.findViewById(R.id.setupMailLoad).performClick();
        // The load button starts a file picker for a result; the test answers it with a temp file.
        Intent pick = shadowOf(mail).getNextStartedActivityForResult().intent;
        java.io.File file = java.io.File.createTempFile("device", ".txt");
        java.nio.file.Files.write(file.toPath(), ("keyDeviceName=Office\nkeyModel=Unica\nkeyCommunication=Web\nkeyCode=1\n"
                + "keyIP=127.0.0.1:" + panel.port() + "\nkeyUser=admin\nkeyPassword=1234\n").getBytes());
        shadowOf(mail).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
        // Importing the file starts MainActivity again; the restarted activity must list the new
        // device in slot 0.
        Intent restart = shadowOf(mail).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        android.view.View row = again.headlinesFragment.getListView().getAdapter().getView(0, null, null);
        assertEquals("Office", ((TextView) row.findViewById(R.id.firstLine)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.secondLine)).getText().toString().contains("admin"));
        // Slot 0's preferences must hold neither the user nor the password after the import.
        assertFalse(again.getSharedPreferences("device_data_0", 0).contains("keyUser"));
        assertFalse(again.getSharedPreferences("device_data_0", 0).contains("keyPassword"));

        // Empties slot 0's in-memory user, so the connection below can succeed only from what was
        // stored for the slot.
        ConnectionTaskFragment.deviceUsers[0] = "";
        ActivityController<MainActivity> restarted = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = restarted.get().headlinesFragment.getListView();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Reaching HOME means the stored credentials logged in to the panel.
        ConnectTest.waitFor(() -> ConnectionTaskFragment.currentListType == AppEnums.Screen.HOME);
        assertEquals(AppEnums.Screen.HOME, ConnectionTaskFragment.currentListType);
        // This test has no @After, so it closes the activity and the panel itself.
        ConnectTest.close(restarted);
        panel.close();
    }
}
