/*
 * Robolectric tests of the SMS control screens, run without a panel. open() writes an SMS device
 * into slot 0 of SharedPreferences, builds MainActivity, puts the slot's user and code into
 * ConnectionTaskFragment's static arrays and taps the device. That shows a three-page pager of
 * home, output and photo button lists. Tapping a button starts an ACTION_VIEW intent to the stored
 * number, and the tests check its sms_body. Add, edit and save go through the options menu and
 * preference screens read with pref(), and the main looper is idled after each step because the
 * list and screen changes only show once it runs.
 */
package com.syvoria.unica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.widget.ListView;
import com.syvoria.mysentinel.R;
import java.util.Arrays;
import java.util.HashSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeSmsTest {

    private MainActivity activity;

    /** Stores an SMS device in slot 0 as the device editor does, starts the app and taps it in the list. */
    private SharedPreferences open(String model, String json) {
        Context c = RuntimeEnvironment.getApplication();
        // The preference file name and keys are the ones the app reads for slot 0. commit() writes
        // before the activity is built, so the activity sees the device.
        SharedPreferences prefs = c.getSharedPreferences("device_data_0", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit().putString(c.getString(R.string.keyCommunication), "SMS")
                .putString(c.getString(R.string.keyPhoneNumber), "5550001").putString(c.getString(R.string.keyDeviceName), "Home")
                .putString(c.getString(R.string.keyModel), model);
        // With null json no button arrays are stored and all three lists start empty. Otherwise
        // one output button and one photo button are stored along with the given home buttons.
        if (json != null)
            e.putString("HomeSmsButtonArray", json).putString("OutSmsButtonArray", "[{\"name\":\"Q\",\"type\":\"out_query\",\"values\":[\"3\"]}]")
                    .putString("PhotoButtonArray", "[{\"name\":\"Cam\",\"zoneNumber\":\"7\",\"mailNumber\":\"2\"}]");
        e.commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The user and code are set after the activity starts and before the device is tapped;
        // they form the "admin:1234" prefix of the Unica commands checked here.
        ConnectionTaskFragment.deviceUsers[0] = "admin";
        ConnectionTaskFragment.devicePasswords[0] = "1234";
        idle();
        ListView devices = activity.findViewById(android.R.id.list);
        shadowOf(devices).performItemClick(0);
        idle();
        return prefs;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView list(int id) {
        return activity.findViewById(id);
    }

    /**
     * Taps a row and returns the intent it started, or null if none was started.
     */
    private Intent tap(int listId, int row) {
        shadowOf(list(listId)).performItemClick(row);
        return shadowOf(activity).getNextStartedActivity();
    }

    private void assertSms(String body, Intent sms) {
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:5550001", sms.getDataString());
        assertEquals(body, sms.getStringExtra("sms_body"));
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /**
     * Builds a new menu and runs both create and prepare, so item visibility reflects the screen
     * shown now.
     */
    private boolean shown(int item) {
        RoboMenu m = new RoboMenu(activity);
        activity.onCreateOptionsMenu(m);
        activity.onPrepareOptionsMenu(m);
        return m.findItem(item).isVisible();
    }

    /**
     * Unchecked cast to whatever preference type the caller names; the fragment in the container
     * must be a BaseFragment for the lookup to work.
     */
    private <T> T pref(int key) {
        return (T) ((com.syvoria.common.BaseFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container)).findPreference(activity.getString(key));
    }

    @Test
    public void homeButtonAddedOnItsScreenIsStoredAndSendsItsCommand() {
        SharedPreferences prefs = open("Unica", null);
        assertEquals(AppEnums.Screen.HOME_SMS, ConnectionTaskFragment.currentListType);
        ((android.view.View) list(R.id.listViewHomeSms).getParent()).findViewById(android.R.id.empty).performClick();
        idle();
        assertEquals(AppEnums.Screen.ADD_HOME_SMS_BUTTON, ConnectionTaskFragment.currentListType);
        this.<EditTextPreference>pref(R.string.keyHomeSmsButtonName).setText("All");
        this.<ListPreference>pref(R.string.keyHomeSmsButtonType).setValue("arm_all");
        // Type arm_all with areas 1 and 2 produces the body "tot 1 2" after the prefix.
        this.<MultiSelectListPreference>pref(R.string.keyHomeSmsButtonAreas).setValues(new HashSet<>(Arrays.asList("1", "2")));
        menu(R.id.action_sms_save);
        assertEquals(AppEnums.Screen.HOME_SMS, ConnectionTaskFragment.currentListType);
        // The saved JSON keeps the name before the type, as the contains check requires.
        assertTrue(prefs.getString("HomeSmsButtonArray", "").contains("\"name\":\"All\",\"type\":\"arm_all\""));
        assertSms("admin:1234 tot 1 2", tap(R.id.listViewHomeSms, 0));
    }

    @Test
    public void savedButtonsCanBeSerialized() throws Exception {
        // Each of the three button lists gets one element; writeObject throws if anything
        // reachable from the state cannot be serialized.
        SavedState state = new SavedState();
        state.outSmsButtons.add(new SettingsHolder());
        state.homeSmsButtons.add(new StatusText());
        state.photoSmsButtons.add(new CredentialsHolder());
        new java.io.ObjectOutputStream(new java.io.ByteArrayOutputStream()).writeObject(state);
    }

    @Test
    public void savedButtonsReloadOnTheirPagesAfterRestart() {
        open("Unica", "[{\"name\":\"Off\",\"type\":\"disarm\",\"values\":[]}]");
        assertEquals(1, list(R.id.listViewHomeSms).getCount());
        assertEquals(1, list(R.id.listViewOutputSms).getCount());
        // The photo list is on pager item 2 and is only in the layout after the idle.
        activity.homeSmsFragment.pager.setCurrentItem(2);
        idle();
        assertEquals(1, list(R.id.listViewPhotoSms).getCount());
    }

    @Test
    public void commandTextFollowsTheButtonTypeAndTheModel() {
        open("Unica", "[{\"name\":\"Off\",\"type\":\"disarm\",\"values\":[]}]");
        // disarm with no values gives just "dis". The stored out_query button with value 3 gives
        // "out ?", and the photo button with zone 7 and mail 2 gives "cam7 mail2".
        assertSms("admin:1234 dis", tap(R.id.listViewHomeSms, 0));
        assertSms("admin:1234 out ?", tap(R.id.listViewOutputSms, 0));
        activity.homeSmsFragment.pager.setCurrentItem(2);
        idle();
        assertSms("admin:1234 cam7 mail2", tap(R.id.listViewPhotoSms, 0));
    }

    @Test
    public void otherModelsSendWithoutTheUserPrefix() {
        // For model "One" the body starts with the code alone, and the value 1 follows the
        // command: "1234 dis 1".
        open("One", "[{\"name\":\"Off\",\"type\":\"disarm\",\"values\":[\"1\"]}]");
        assertSms("1234 dis 1", tap(R.id.listViewHomeSms, 0));
    }

    @Test
    public void editedButtonKeepsItsSlotAndDeleteRemovesIt() {
        SharedPreferences prefs = open("Unica", "[{\"name\":\"Off\",\"type\":\"disarm\",\"values\":[\"1\"]}]");
        ListView home = list(R.id.listViewHomeSms);
        // The positive button of the long-press dialog opens the edit screen, filled from the
        // stored button's type and areas.
        home.getOnItemLongClickListener().onItemLongClick(home, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("disarm", this.<ListPreference>pref(R.string.keyHomeSmsButtonType).getValue());
        assertEquals(new HashSet<>(Arrays.asList("1")), this.<MultiSelectListPreference>pref(R.string.keyHomeSmsButtonAreas).getValues());
        this.<EditTextPreference>pref(R.string.keyHomeSmsButtonName).setText("Disarm");
        menu(R.id.action_sms_save);
        // Saving after renaming rewrites the first element instead of appending a new one.
        assertTrue(prefs.getString("HomeSmsButtonArray", "").startsWith("[{\"name\":\"Disarm\""));
        // The list is looked up again because the screen was rebuilt after saving.
        home = list(R.id.listViewHomeSms);
        home.getOnItemLongClickListener().onItemLongClick(home, null, 0, 0);
        // This time the negative button leads to a second dialog, and that dialog's positive
        // button leaves the stored array empty.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("[]", prefs.getString("HomeSmsButtonArray", ""));
    }

    @Test
    public void menuAddsToAFilledListAndAnEmptyNameIsNotSaved() {
        SharedPreferences prefs = open("Unica", "[{\"name\":\"Off\",\"type\":\"disarm\",\"values\":[]}]");
        // With a filled list, the add item is offered in the menu instead of through the empty
        // view.
        assertTrue(shown(R.id.action_sms_add));
        menu(R.id.action_sms_add);
        assertEquals(AppEnums.Screen.ADD_HOME_SMS_BUTTON, ConnectionTaskFragment.currentListType);
        assertTrue(shown(R.id.action_sms_save));
        // Saving with no name only shows the sumButtonName toast and stays on the add screen; no
        // second object is written.
        menu(R.id.action_sms_save);
        assertEquals(activity.getString(R.string.sumButtonName), ShadowToast.getTextOfLatestToast());
        assertEquals(AppEnums.Screen.ADD_HOME_SMS_BUTTON, ConnectionTaskFragment.currentListType);
        assertFalse(prefs.getString("HomeSmsButtonArray", "").contains("},{"));
    }

    @Test
    public void photoButtonWithoutItsMailNumberIsNotSaved() {
        SharedPreferences prefs = open("Unica", null);
        // On the photo page's add screen a zone number is given but no mail number. Saving then
        // only shows the sumButtonMailNumber toast, and the PhotoButtonArray key is never written.
        activity.homeSmsFragment.pager.setCurrentItem(2);
        idle();
        menu(R.id.action_sms_add);
        this.<EditTextPreference>pref(R.string.keyButtonZoneNumber).setText("9");
        menu(R.id.action_sms_save);
        assertEquals(activity.getString(R.string.sumButtonMailNumber), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("PhotoButtonArray"));
    }
}
