/*
 * Covers adding, editing and deleting stored devices through DeviceSettingsFragment and the device
 * list. Each device lives in its own SharedPreferences file, device_data_<i>. The tests read those
 * files to check that user and password are kept in a token rather than as plain keys, that a
 * refused save writes nothing, and that a delete moves later slots down.
 */
package com.syvoria.unica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;
import com.syvoria.mysentinel.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceEditTest {

    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Idles before the lookup, because fragment transactions are committed on the main looper.
     * Without it, the previous fragment would still be found.
     */
    private Fragment shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void set(String key, String value) {
        // Goes through shown(), so each field is set on the editor currently in the container,
        // after pending work has run.
        Object p = ((DeviceSettingsFragment) shown()).findPreference(key);
        if (p instanceof ListPreference) ((ListPreference) p).setValue(value);
        else ((EditTextPreference) p).setText(value);
    }

    /** Fills a Web device on the open editor (model and communication first: the fields follow them). */
    private void fill(String name, String ip, String user) {
        set("keyModel", "Unica");
        set("keyCommunication", "Web");
        set("keyDeviceName", name);
        set("keyCode", "1");
        set("keyIP", ip);
        set("keyUser", user);
        set("keyPassword", "1234");
        // The shown() after saving lets the transaction back to the list, or the refusal toast,
        // take effect.
        shadowOf(activity).clickMenuItem(R.id.action_save_device);
        shown();
    }

    private SharedPreferences slot(int i) {
        // Mode 0 is MODE_PRIVATE.
        return activity.getSharedPreferences("device_data_" + i, 0);
    }

    private String row(int position) {
        return line(position, R.id.firstLine);
    }

    private String line(int position, int id) {
        ListView list = ((DeviceListFragment) shown()).getListView();
        // Builds the row from the adapter with no recycled view, then reads one of its lines.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void addedDeviceIsListedAndKeepsItsUserInTheToken() {
        activity.findViewById(android.R.id.empty).performClick();
        // A fresh editor has no keyIP preference until model and communication are chosen.
        assertNull(((DeviceSettingsFragment) shown()).findPreference("keyIP"));
        fill("Home", "127.0.0.1:10001", "admin");
        assertEquals(1, ((DeviceListFragment) shown()).getListAdapter().getCount());
        assertEquals("Home", row(0));
        // The user is not stored as a plain key; startup recovers it from the token.
        assertFalse(slot(0).contains("keyUser"));
        assertTrue(slot(0).getString("token", "").length() > 0);
        // Clearing the static user and starting a new activity shows that startup refills admin
        // and 1234 from the stored token.
        ConnectionTaskFragment.deviceUsers[0] = "";
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("admin", ConnectionTaskFragment.deviceUsers[0]);
        assertEquals("1234", ConnectionTaskFragment.devicePasswords[0]);
    }

    @Test
    public void emptyRequiredFieldIsRefused() {
        activity.findViewById(android.R.id.empty).performClick();
        fill("Home", "", "admin");
        // An empty IP is refused with the sumIP summary as a toast, and the editor stays open.
        // After going back, slot 0 has no fields at all.
        assertEquals(activity.getString(R.string.sumIP), ShadowToast.getTextOfLatestToast());
        assertTrue(shown() instanceof DeviceSettingsFragment);
        assertFalse(slot(0).contains("token"));
        activity.onBackPressed();
        assertTrue(shown() instanceof DeviceListFragment);
        assertTrue(slot(0).getAll().isEmpty());
    }

    @Test
    public void editShowsTheSlotAndSavesIt() {
        activity.findViewById(android.R.id.empty).performClick();
        fill("Home", "127.0.0.1", "admin");
        // Long-press dialog: the positive button edits the device and the negative button deletes
        // it.
        longPressThenChoose(0, AlertDialog.BUTTON_POSITIVE);
        assertEquals("admin", ((EditTextPreference) ((DeviceSettingsFragment) shown()).findPreference("keyUser")).getText());
        set("keyDeviceName", "Office");
        shadowOf(activity).clickMenuItem(R.id.action_save_device);
        assertEquals("Office", row(0));
        // Saving an edit that did not touch the user keeps admin in the static array.
        assertEquals("admin", ConnectionTaskFragment.deviceUsers[0]);
    }

    @Test
    public void aNewCloudDeviceKeepsItsFieldsWhenTheScreenIsRecreated() {
        // This test builds its own controller because recreate needs it.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        activity = app.get();
        activity.findViewById(android.R.id.empty).performClick();
        set("keyModel", "Unica");
        set("keyCommunication", "Cloud");
        // After recreate, the Cloud-only fields keyCode, keyLocIP and keyPassword must still be in
        // the editor.
        activity = app.recreate().get();
        DeviceSettingsFragment editor = (DeviceSettingsFragment) shown();
        assertNotNull(editor.findPreference("keyCode"));
        assertNotNull(editor.findPreference("keyLocIP"));
        assertNotNull(editor.findPreference("keyPassword"));
    }

    @Test
    public void backFromARefusedEditKeepsTheDeviceAsItWas() {
        activity.findViewById(android.R.id.empty).performClick();
        fill("Home", "127.0.0.1", "admin");
        // The second line, which includes the user, is captured so it can be compared after the
        // refused edit.
        String before = line(0, R.id.secondLine);
        longPressThenChoose(0, AlertDialog.BUTTON_POSITIVE);
        set("keyDeviceName", "");
        shadowOf(activity).clickMenuItem(R.id.action_save_device);
        // An empty name is refused, and going back must leave the stored device unchanged.
        assertEquals(activity.getString(R.string.sumDeviceName), ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertEquals("Home", row(0));
        assertEquals(before, line(0, R.id.secondLine));
        assertTrue(before.contains("admin"));
    }

    @Test
    public void deleteClosesUpTheSlots() {
        activity.findViewById(android.R.id.empty).performClick();
        fill("Home", "127.0.0.1", "admin");
        // The add menu opens a new editor, so Office is stored in slot 1.
        shadowOf(activity).clickMenuItem(R.id.action_add_device);
        fill("Office", "127.0.0.2", "boss");
        String officeToken = slot(1).getString("token", null);
        assertNotNull(officeToken);
        // Deleting Home and confirming moves Office's token from device_data_1 to device_data_0
        // unchanged. It also sets deviceUsers[0] to boss and leaves device_data_1 empty.
        longPressThenChoose(0, AlertDialog.BUTTON_NEGATIVE);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Office", row(0));
        assertEquals(officeToken, slot(0).getString("token", null));
        assertEquals("boss", ConnectionTaskFragment.deviceUsers[0]);
        assertTrue(slot(1).getAll().isEmpty());
    }

    private void longPressThenChoose(int position, int button) {
        ListView list = ((DeviceListFragment) shown()).getListView();
        // The listener is invoked directly with a null view and id equal to position; click then
        // presses the chosen button and idles.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        click(button);
    }

    private void click(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
