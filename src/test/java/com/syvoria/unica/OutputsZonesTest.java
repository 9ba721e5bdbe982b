/*
 * Robolectric tests that run MainActivity against a PanelSim panel loaded from
 * stubs/panel/panel.json. They open output, zone, event, motor and smoke lists from Home's pager
 * and check each row's text and icon after taps that the panel must answer. Progress is tracked
 * through the static ConnectionTaskFragment.currentListType, which ConnectTest.waitFor polls. The
 * last two tests use no connection: they put a fresh PanelState into the static
 * ConnectionTaskFragment.zoneModel and call HomeFragment and ConnectionTaskFragment methods
 * directly.
 */
package com.syvoria.unica;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.syvoria.mysentinel.R;
import com.syvoria.panelsim.PanelSim;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OutputsZonesTest {
    private PanelSim panel;
    private ActivityController<MainActivity> app;

    @Before
    public void startPanel() throws Exception {
        // A new simulated panel for each test; open reads the port it listens on through
        // panel.port().
        panel = new PanelSim("stubs/panel/panel.json", 0);
    }

    @After
    public void stopPanel() throws Exception {
        // app stays null in tests that never call open (the last two), so the controller is closed
        // only when one was made; the panel is closed after it.
        if (app != null) ConnectTest.close(app);
        panel.close();
    }

    /** Connects, turns Home to the page and taps the entry; returns the list it opens. */
    private ListView open(int page, int entry, AppEnums.Screen screen) throws InterruptedException {
        // Logs in as admin/1234 and then waits for the Home screen before touching its pager.
        app = ConnectTest.connect(panel.port(), "admin", "1234");
        MainActivity activity = app.get();
        ConnectTest.waitFor(() -> ConnectionTaskFragment.currentListType == AppEnums.Screen.HOME);
        activity.homeFragment.getViewPager().setCurrentItem(page);
        // Runs the main looper's pending work so the page switch is applied before the entry is
        // looked up and clicked.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(entry).performClick();
        ConnectTest.waitFor(() -> ConnectionTaskFragment.currentListType == screen);
        // The tapped entry puts a ListFragment into fragment_container; its ListView is what the
        // test inspects.
        return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getListView();
    }

    private static int icon(View row, int id) {
        // Maps the row image's drawable back to the resource it came from, so asserts can compare
        // against R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void confirm() {
        // Presses the positive button of the newest alert dialog, which the zone and smoke
        // commands need before they are sent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void switchingAnOutputTakesItsIconFromThePanelsAnswer() throws Exception {
        ListView list = open(1, R.id.cmd_outputs, AppEnums.Screen.OUTPUTS_LIST);
        // panel.json gives two outputs: "Porch light" in row 0 is off and row 1 is on.
        assertEquals(2, list.getChildCount());
        assertEquals("Porch light", text(list.getChildAt(0), R.id.out_text_view));
        assertEquals(R.drawable.ic_lampa_spenta, icon(list.getChildAt(0), R.id.out_image_view));
        assertEquals(R.drawable.ic_lampa_accesa, icon(list.getChildAt(1), R.id.out_image_view));

        // Tapping row 0 sends the switch command; the icon changes only when the panel's answer
        // arrives, hence the wait.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The lambda calls getChildAt on every poll, so it sees the row as it is after the answer
        // is handled.
        ConnectTest.waitFor(() -> icon(list.getChildAt(0), R.id.out_image_view) == R.drawable.ic_lampa_accesa);
        assertEquals(R.drawable.ic_lampa_accesa, icon(list.getChildAt(0), R.id.out_image_view));
    }

    @Test
    public void excludingAZoneChangesItsRow() throws Exception {
        ListView list = open(4, R.id.sys_zone, AppEnums.Screen.ZONES);
        // Six zones: row 3 is already open, while rows 0 and 5 start closed and are the two
        // excluded in the loop.
        assertEquals(6, list.getChildCount());
        assertEquals("Hall sensor", text(list.getChildAt(5), R.id.zoneName));
        assertEquals(R.drawable.ic_stato_zona_aperto, icon(list.getChildAt(3), R.id.zoneEnable));
        // Each row is tapped, confirmed, then waited on until its enable icon shows open; the
        // zoneOpen image then has to show ic_disabled_zones.
        for (int row : new int[] {0, 5}) {
            assertEquals(R.drawable.ic_stato_zona_chiuso, icon(list.getChildAt(row), R.id.zoneEnable));
            list.performItemClick(list.getChildAt(row), row, 0);
            confirm();
            ConnectTest.waitFor(() -> icon(list.getChildAt(row), R.id.zoneEnable) == R.drawable.ic_stato_zona_aperto);
            assertEquals(R.drawable.ic_disabled_zones, icon(list.getChildAt(row), R.id.zoneOpen));
        }
    }

    /**
     * The panel's success shows up only as a toast, so this waits until the latest toast carries
     * util_command_success.
     */
    private void expectResult() throws InterruptedException {
        String done = app.get().getString(R.string.util_command_success);
        ConnectTest.waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(done, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aProgrammedEventRunsOnATap() throws Exception {
        ListView list = open(1, R.id.cmd_eve_prog, AppEnums.Screen.EV_PROG_LIST);
        assertEquals("Night scene", text(list.getChildAt(0), R.id.out_text_view));
        list.performItemClick(list.getChildAt(0), 0, 0);
        expectResult();
    }

    @Test
    public void aMotorOpensFromItsRow() throws Exception {
        ListView list = open(1, R.id.cmd_motors, AppEnums.Screen.MOTORS_LIST);
        // The row is tapped first; only then is the open button inside that row pressed.
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.getChildAt(0).findViewById(R.id.mot_butt_open).performClick();
        expectResult();
    }

    @Test
    public void aSmokeGeneratorFiresOnceConfirmed() throws Exception {
        ListView list = open(1, R.id.cmd_smoke, AppEnums.Screen.SMOKE_GEN_LIST);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The smoke command asks for confirmation, and the success toast can only follow the
        // positive button.
        confirm();
        expectResult();
    }

    @Test
    public void theCommandsPageHidesEntriesWithNothingToList() {
        // Only motor 1 has a name in this empty model, so motors is the one command entry expected
        // to stay visible.
        ConnectionTaskFragment.zoneModel = new PanelState();
        ConnectionTaskFragment.zoneModel.setMotorName(1, "gate");
        // The page is inflated without any activity, and setupCommandButtons is run on a
        // HomeFragment that was never attached.
        View page = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.outputs_web_pager, null);
        new HomeFragment().setupCommandButtons(page);
        assertEquals(View.VISIBLE, page.findViewById(R.id.cmd_motors).getVisibility());
        for (int id : new int[] {R.id.cmd_outputs, R.id.cmd_div_out, R.id.cmd_eve_prog, R.id.cmd_smoke})
            assertEquals(View.GONE, page.findViewById(id).getVisibility());
    }

    @Test
    public void sortItemsKeepsEnabledOutputsFirstByIndexThenEventsMotorsSmoke() {
        // Entries are added in mixed order. sortItems must drop output 3 because its enable is 0,
        // list outputs 2 then 7 by index, and then give the event, the motor and the smoke
        // generator.
        PanelState model = ConnectionTaskFragment.zoneModel = new PanelState();
        model.setSmokeName(1, "fog");
        model.setMotorName(1, "gate");
        model.setOutputEnable(7, 1);
        model.setProgEventName(1, "scene");
        model.setOutputEnable(3, 0);
        model.setOutputEnable(2, 1);
        new ConnectionTaskFragment().sortItems();
        ArrayList<String> order = new ArrayList<>();
        // Concatenating type and index gives labels such as "OUT2", so the whole order fits in a
        // single string compare.
        for (PanelState.ControlEntry e : model.outputs) order.add(e.outputType + "" + e.outputIndex);
        assertEquals("[OUT2, OUT7, EVPROG1, MOTOR1, SMOKEGEN1]", order.toString());
    }
}
