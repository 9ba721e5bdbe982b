/*
 * Robolectric tests of the UTILITY screen and of a user's detail, driven against a PanelSim.
 * openUtility builds the panel from a given JSON file so a test can switch features off, connects
 * as admin/1234 and opens UTILITY from Home's page 4. openUser continues from there to the users
 * list and one user's detail. Switch states are read through on(), and every change waits for the
 * panel's answer. @After closes the activity controller and the panel, which openUtility creates.
 */
package com.syvoria.unica;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.syvoria.mysentinel.R;
import com.syvoria.panelsim.PanelSim;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UtilityUsersTest {
    private PanelSim panel;
    private ActivityController<MainActivity> app;
    private MainActivity activity;

    @After
    public void stop() throws Exception {
        ConnectTest.close(app);
        panel.close();
    }

    /** Connects to a panel read from the given file and opens UTILITY from Home's system page. */
    private void openUtility(String file) throws Exception {
        // Tests pass panel.json itself or an edited copy of it, so the panel's offered features
        // can differ per test.
        panel = new PanelSim(file, 0);
        app = ConnectTest.connect(panel.port(), "admin", "1234");
        activity = app.get();
        ConnectTest.waitFor(() -> ConnectionTaskFragment.currentListType == AppEnums.Screen.HOME);
        // Page 4 of Home's pager holds the system entries, including sys_utility.
        activity.homeFragment.getViewPager().setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.sys_utility).performClick();
        ConnectTest.waitFor(() -> ConnectionTaskFragment.currentListType == AppEnums.Screen.UTILITY);
    }

    private boolean on(int image) {
        ImageView v = activity.findViewById(image);
        // "On" means the image came from ic_stato_zona_chiuso; any other drawable counts as off.
        return shadowOf(v.getDrawable()).getCreatedFromResId() == R.drawable.ic_stato_zona_chiuso;
    }

    @Test
    public void theMaintenanceSwitchFollowsThePanelsAnswer() throws Exception {
        openUtility("stubs/panel/panel.json");
        assertEquals(false, on(R.id.utilManutImg));
        // Each tap sends a command, and the image flips only when the panel answers, so each tap
        // is followed by a wait.
        activity.findViewById(R.id.llManut).performClick();
        ConnectTest.waitFor(() -> on(R.id.utilManutImg));
        assertEquals(true, on(R.id.utilManutImg));
        activity.findViewById(R.id.llManut).performClick();
        ConnectTest.waitFor(() -> !on(R.id.utilManutImg));
        assertEquals(false, on(R.id.utilManutImg));
    }

    /** From UTILITY: the users list, then the detail of the user in the given row. */
    private void openUser(int row) throws Exception {
        activity.findViewById(R.id.llManageUsers).performClick();
        ConnectTest.waitFor(() -> ConnectionTaskFragment.currentListType == AppEnums.Screen.USERS_LIST);
        ListView list = activity.findViewById(android.R.id.list);
        // The row's view comes from the adapter, and the row index is passed as both position and
        // id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        ConnectTest.waitFor(() -> ConnectionTaskFragment.currentListType == AppEnums.Screen.USER_DETAIL);
    }

    @Test
    public void disablingAUserShowsInItsDetail() throws Exception {
        openUtility("stubs/panel/panel.json");
        openUser(1);
        // Row 1 of panel.json's users is "Marco", who starts enabled.
        assertEquals("Marco", ((TextView) activity.findViewById(R.id.idUsrDetailTitle)).getText().toString());
        assertEquals(true, on(R.id.imgUserAbil));
        activity.findViewById(R.id.llUserAbil).performClick();
        ConnectTest.waitFor(() -> !on(R.id.imgUserAbil));
        assertEquals(false, on(R.id.imgUserAbil));
    }

    @Test
    public void onlyTheFeaturesThePanelOffersShowAsRows() throws Exception {
        // The edited copy lives in a temp file that is removed when the JVM exits.
        File f = File.createTempFile("panel", ".json");
        f.deleteOnExit();
        // In the copy, usrPwEnable and testManEnable are set to 0 and setLocUsrRadiocomStatus is
        // removed entirely.
        Files.write(f.toPath(), new String(Files.readAllBytes(Paths.get("stubs/panel/panel.json")), "UTF-8")
                .replace("\"usrPwEnable\": 1", "\"usrPwEnable\": 0").replace("\"testManEnable\": 1", "\"testManEnable\": 0")
                .replace("\"setLocUsrRadiocomStatus\": 0,", "").getBytes("UTF-8"));
        openUtility(f.getPath());
        // With those changes the set-user, set-password and maintenance rows are hidden. The
        // sensor and siren tests stay, and the radio row is hidden while the field is missing.
        assertEquals(View.GONE, activity.findViewById(R.id.llUtilSetUser).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.llUtilSetPw).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.llManut).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llTestSensor).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llTestSiren).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.llRadioCom).getVisibility());
        // Setting the status on the live connection and idling the looper must show the radio row
        // without reopening UTILITY.
        ConnectionTaskFragment.connection.setLocUsrRadiocomStatus(0); // the panel offers it later
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llRadioCom).getVisibility());
    }

    @Test
    public void theUserNameSetInThePanelIsConfirmedWithItsSpace() throws Exception {
        openUtility("stubs/panel/panel.json");
        activity.findViewById(R.id.llUtilSetUser).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Sentry-9");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for any toast, which is the panel's answer to the new name.
        ConnectTest.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("User name set: Sentry-9", ShadowToast.getTextOfLatestToast());
    }

    /** Back on a tag enrolment's progress, before the panel's answer is handled, cancels it on the panel. */
    @Test
    public void backCancelsATagEnrolmentOnThePanel() throws Exception {
        openUtility("stubs/panel/panel.json");
        activity.findViewById(R.id.llTag).performClick();
        // Back on the enrolment dialog sends a cancel, and the panel's success toast confirms it.
        ShadowDialog.getLatestDialog().onBackPressed();
        String done = activity.getString(R.string.util_command_success);
        ConnectTest.waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(done, ShadowToast.getTextOfLatestToast());

        openUser(1);
        activity.findViewById(R.id.llUsrTag).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // From a user's detail, back must close the progress dialog at once.
        progress.onBackPressed();
        assertEquals(false, progress.isShowing());
        // The answer to this toggle arrives after the cancel's, so once its image changes the
        // cancel has been handled and the tag image must still be off.
        activity.findViewById(R.id.llUserAbil).performClick(); // answered after the cancel
        ConnectTest.waitFor(() -> !on(R.id.imgUserAbil));
        assertEquals(false, on(R.id.utilUsrTagImg));
    }
}
