/*
 * Robolectric tests of the HOME screen against a simulated panel. They cover arming and disarming
 * areas, the force screen for areas with open zones and its timeout, the controls for each area
 * state, and the security company page. connect() logs in and waits for HOME, and close() shuts
 * both the activity and the simulator, since screen, selection and connection live in static
 * fields of ConnectionTaskFragment. Panel answers arrive asynchronously, so each action is
 * followed by a wait on a static field or a view's text before anything is asserted. Which areas
 * have open zones, and the force time, come from panel.json.
 */
package com.syvoria.unica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import com.syvoria.mysentinel.R;
import com.syvoria.panelsim.PanelSim;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private PanelSim panel;
    private ActivityController<MainActivity> app;
    private MainActivity activity;

    @Before
    public void connect() throws Exception {
        panel = new PanelSim("stubs/panel/panel.json", 0);
        app = ConnectTest.connect(panel.port(), "admin", "1234");
        activity = app.get();
        ConnectTest.waitFor(() -> ConnectionTaskFragment.currentListType == AppEnums.Screen.HOME);
    }

    @After
    public void close() throws Exception {
        ConnectTest.close(app);
        panel.close();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicks a view and waits until the app reports the given screen.
     */
    private void tap(int id, AppEnums.Screen then) throws InterruptedException {
        activity.findViewById(id).performClick();
        ConnectTest.waitFor(() -> ConnectionTaskFragment.currentListType == then);
    }

    /**
     * Builds a fresh menu and runs create and prepare, so the edit item's visibility matches the
     * page shown now.
     */
    private boolean editShown() {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.action_edit_vigil).isVisible();
    }

    @Test
    public void armingAnAreaShowsTheNewStateFromThePanel() throws Exception {
        activity.findViewById(R.id.idArea1).performClick(); // Garage: no open zones
        // The wait lets the selection of the Garage area, index 1, take effect before arming.
        ConnectTest.waitFor(() -> ConnectionTaskFragment.selectedIndex == 1);
        activity.findViewById(R.id.homeArmAll).performClick();
        String armed = activity.getString(R.string.homeArmedTot);
        // The label changes only when the panel's new state comes back, so the test waits for it.
        ConnectTest.waitFor(() -> text(R.id.homeArmed).equals(armed));
        assertEquals(armed, text(R.id.homeArmed));
        activity.findViewById(R.id.homeDisarm).performClick();
        ConnectTest.waitFor(() -> text(R.id.homeArmed).equals(activity.getString(R.string.homeDisarmed)));
        assertEquals(activity.getString(R.string.homeDisarmed), text(R.id.homeArmed));
    }

    @Test
    public void anArmRefusedForOpenZonesOpensForceInsAndForcingArmsIt() throws Exception {
        tap(R.id.homeArmPerim, AppEnums.Screen.FORCE_INS); // House: the kitchen window is open
        assertEquals("House", text(R.id.forceInsAreaTitle));
        ListView open = activity.findViewById(android.R.id.list);
        assertEquals("Kitchen window", open.getAdapter().getItem(0));
        // Forcing returns to HOME with a toast naming the area, and the label follows once the
        // panel reports perimeter arming.
        tap(R.id.forceInsButt, AppEnums.Screen.HOME);
        assertEquals("House - " + activity.getString(R.string.homeAreaArmed), ShadowToast.getTextOfLatestToast());
        ConnectTest.waitFor(() -> text(R.id.homeArmed).equals(activity.getString(R.string.homeArmedPer)));
        assertEquals(activity.getString(R.string.homeArmedPer), text(R.id.homeArmed));
    }

    @Test
    public void theForceScreenGoesBackWhenItsTimeRunsOut() throws Exception {
        tap(R.id.homeArmAll, AppEnums.Screen.FORCE_INS);
        app.pause().resume(); // the screen turned off and on again: the count goes on
        // idleFor advances the main looper's clock past the countdown without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31)); // panel.json: forceSeconds 30
        assertEquals(AppEnums.Screen.HOME, ConnectionTaskFragment.currentListType);
        assertEquals(activity.getString(R.string.forceTimeOut), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePadlockAndTheEnabledActionsFollowAStateThePanelPushes() throws Exception {
        // For example, status 1, perimeter armed, expects the perimeter padlock with disarm and
        // total enabled and perimeter disabled.
        int[][] expect = { // status: padlock, text, disarm / perimeter / total enabled
                {R.drawable.ic_lucchetto_verde_aperto_big, R.string.homeDisarmed, 0, 1, 1},
                {R.drawable.ic_lucchetto_perim_big, R.string.homeArmedPer, 1, 0, 1},
                {R.drawable.ic_lucchetto_rosso_chiuso_big, R.string.homeArmedTot, 1, 0, 0}};
        for (int status = 0; status < 3; status++) {
            // Sets area 1's state on the connection directly, standing for a panel push; idling
            // lets the screen redraw before it is read.
            ConnectionTaskFragment.connection.setAreaStato(1, status);
            shadowOf(Looper.getMainLooper()).idle();
            Button padlock = activity.findViewById(R.id.homeArmed);
            // Index 1 of getCompoundDrawables() is the top drawable, where the padlock is drawn.
            assertEquals(expect[status][0], shadowOf(padlock.getCompoundDrawables()[1]).getCreatedFromResId());
            assertEquals(activity.getString(expect[status][1]), padlock.getText().toString());
            assertEquals(expect[status][2] == 1, activity.findViewById(R.id.homeDisarm).isEnabled());
            assertEquals(expect[status][3] == 1, activity.findViewById(R.id.homeArmPerim).isEnabled());
            assertEquals(expect[status][4] == 1, activity.findViewById(R.id.homeArmAll).isEnabled());
        }
    }

    @Test
    public void theSecurityCompanyIsEditedFromTheMenuOfItsPageAndCalled() throws Exception {
        tap(R.id.homeManageId, AppEnums.Screen.MANAGE);
        tap(R.id.man_sec_company_id, AppEnums.Screen.HOME);
        // The security company sits on pager item 5 of HOME. Tapping its phone with no number
        // stored only shows the sumPhoneNumber toast.
        assertEquals(5, activity.homeFragment.getViewPager().getCurrentItem());
        activity.findViewById(R.id.rem_center_phone_ll).performClick();
        assertEquals(activity.getString(R.string.sumPhoneNumber), ShadowToast.getTextOfLatestToast());

        assertTrue(editShown());
        shadowOf(activity).clickMenuItem(R.id.action_edit_vigil);
        // The edit item opens EDIT_VIGIL, whose list rows 0 and 1 take the name and the phone.
        ConnectTest.waitFor(() -> ConnectionTaskFragment.currentListType == AppEnums.Screen.EDIT_VIGIL);
        ListView prefs = activity.findViewById(android.R.id.list);
        String[] typed = {"Guardia", "055123"};
        for (int i = 0; i < 2; i++) {
            // Clicking a row opens its preference dialog. The text is set on the preference's
            // EditText, and the positive button commits it.
            prefs.performItemClick(null, i, 0);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditTextPreference) prefs.getAdapter().getItem(i)).getEditText().setText(typed[i]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        activity.onBackPressed();
        ConnectTest.waitFor(() -> ConnectionTaskFragment.currentListType == AppEnums.Screen.HOME);
        assertEquals("Guardia", text(R.id.rem_center_subname));
        assertEquals("055123", text(R.id.rem_center_phone_sub));

        activity.findViewById(R.id.rem_center_phone_ll).performClick();
        // The call needs CALL_PHONE, so the request is answered by granting it and passing result
        // 0, PERMISSION_GRANTED, before the call intent is looked for.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, asked.requestedPermissions[0]);
        shadowOf(activity).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:055123", call.getDataString());

        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs2)).getChildAt(0)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(editShown());
    }
}
