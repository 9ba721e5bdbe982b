/*
 * Runs cloud and relay devices end to end. Before each test a PanelSim starts on port 0, with its
 * actual port read back through port(). A Broker starts on the port in cloudBrokerUri, and a
 * CloudSim and a RelaySim are pointed at the panel. The MqttService is then bound in-process, and
 * the activity is set up last. Helpers drive the UI as a user would. The waits come from
 * ConnectTest.waitFor, which returns without failing on timeout, so each test asserts its
 * condition again afterwards.
 */
package com.syvoria.unica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.syvoria.cloudsim.Broker;
import com.syvoria.cloudsim.CloudSim;
import com.syvoria.cloudsim.RelaySim;
import com.syvoria.mysentinel.R;
import com.syvoria.panelsim.PanelSim;
import org.eclipse.paho.android.service.MqttService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Cloud and relay devices against the stand-ins (broker, cloud, relay, panel) on the ports the settings name. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    private PanelSim panel;
    private Broker broker;
    private CloudSim cloud;
    private RelaySim relay;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // Must run before anything opens a TLS connection to the broker, cloud or relay, since it
        // sets the platform trust from stubs/cloud.
        RelaySim.usePlatformTrust("stubs/cloud");
        Context ctx = RuntimeEnvironment.getApplication();
        panel = new PanelSim("stubs/panel/panel.json", 0);
        String uri = ctx.getString(R.string.cloudBrokerUri);
        // The broker port is the text after the last ':' of the URI, so a URI ending in ":1883"
        // gives 1883.
        broker = new Broker("stubs/cloud", Integer.parseInt(uri.substring(uri.lastIndexOf(':') + 1)));
        cloud = new CloudSim("stubs/cloud/cloud.json", uri, 0, "127.0.0.1", panel.port());
        // The relay listens on the port in the relayPort resource, which is where the app looks
        // for it.
        relay = new RelaySim("stubs/cloud/relay.json", ctx.getResources().getInteger(R.integer.relayPort), "127.0.0.1", panel.port());
        MqttService service = Robolectric.buildService(MqttService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(ctx, MqttService.class), service.onBind(new Intent()));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() throws Exception {
        // Closes in reverse order of start, relay first and panel last.
        relay.close();
        cloud.close();
        broker.close();
        panel.close();
    }

    /** Adds a Cloud device for the cloud's panel 1001 in the editor, saves it and answers the OTP dialog. */
    private void register(String otp) throws Exception {
        // The list's empty view opens the editor, and it is only clickable while no device is
        // stored.
        activity.findViewById(android.R.id.empty).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DeviceSettingsFragment editor = (DeviceSettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ((ListPreference) editor.findPreference("keyModel")).setValue("Unica");
        ((ListPreference) editor.findPreference("keyCommunication")).setValue("Cloud");
        String[][] fields = {{"keyDeviceName", "Office"}, {"keyCode", "1001"}, {"keyUser", "admin"}, {"keyPassword", "1234"}};
        for (String[] f : fields) ((EditTextPreference) editor.findPreference(f[0])).setText(f[1]);
        shadowOf(activity).clickMenuItem(R.id.action_save_device);
        // Saving a Cloud device opens a dialog whose view is the OTP field; its positive button
        // submits the code. The tests expect 246810 to be accepted and 111111 to be refused.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(otp);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private String secondLine(int position) {
        // Reads row text by building the row view from the adapter, so it does not depend on what
        // is laid out on screen.
        ListView list = activity.headlinesFragment.getListView();
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.secondLine)).getText().toString();
    }

    /** Long-press → Edit on the row, then name, user and password in the editor and Save. */
    private void editUser(int position, String name, String user, String password) {
        ListView list = activity.headlinesFragment.getListView();
        // The long-press listener is called directly, with a null view and id equal to position.
        // The dialog's positive button is Edit, while the negative button deletes (see
        // DeviceEditTest).
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DeviceSettingsFragment editor = (DeviceSettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ((EditTextPreference) editor.findPreference("keyDeviceName")).setText(name);
        ((EditTextPreference) editor.findPreference("keyUser")).setText(user);
        ((EditTextPreference) editor.findPreference("keyPassword")).setText(password);
        shadowOf(activity).clickMenuItem(R.id.action_save_device);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void fetchRelayList(int count) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_relay_list);
        // The list count reaching the expected value is the sign that the relay's answer has been
        // applied.
        ConnectTest.waitFor(() -> activity.headlinesFragment.getListAdapter().getCount() == count);
    }

    private void tapRow(int position) {
        ListView list = activity.headlinesFragment.getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    @Test
    public void registeringWithAWrongOtpShowsTheCloudsError() throws Exception {
        register("111111");
        String invalid = activity.getString(R.string.err_cloud_invalid_otp);
        ConnectTest.waitFor(() -> invalid.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(invalid, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRegisteredCloudDeviceConnectsToHome() throws Exception {
        register("246810");
        ConnectTest.waitFor(() -> ConnectionTaskFragment.currentListType == AppEnums.Screen.DEVICE_LIST);
        // Registration stores the cloud id in slot 0's preferences file, device_data_0.
        assertEquals("1001", activity.getSharedPreferences("device_data_0", 0).getString(activity.getString(R.string.keyCloudIdDevice), ""));
        tapRow(0);
        ConnectTest.waitFor(() -> ConnectionTaskFragment.currentListType == AppEnums.Screen.HOME);
        assertEquals(AppEnums.Screen.HOME, ConnectionTaskFragment.currentListType);
        activity.onBackPressed();
        // Going back from home disconnects. Waiting for isNotConnected keeps a live connection
        // from running into the next test.
        ConnectTest.waitFor(() -> activity.getConnectionState() == AppEnums.ConnectionState.isNotConnected);
    }

    @Test
    public void theRelaysListAddsItsDeviceWhichConnectsToHome() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_relay_list);
        ConnectTest.waitFor(() -> activity.headlinesFragment.getListAdapter().getCount() == 1);
        ListView list = activity.headlinesFragment.getListView();
        assertTrue(secondLine(0).contains("Warehouse"));
        // The relay list supplies no credentials, so slot 0's user and password are set in the
        // static arrays before the tap.
        ConnectionTaskFragment.deviceUsers[0] = "admin";
        ConnectionTaskFragment.devicePasswords[0] = "1234";
        tapRow(0);
        ConnectTest.waitFor(() -> ConnectionTaskFragment.currentListType == AppEnums.Screen.HOME);
        assertEquals(AppEnums.Screen.HOME, ConnectionTaskFragment.currentListType);
        activity.onBackPressed();
        ConnectTest.waitFor(() -> activity.getConnectionState() == AppEnums.ConnectionState.isNotConnected);
    }

    @Test
    public void aRelayDeviceDroppedFromTheListTakesItsCredentialsAlong() throws Exception {
        relay.close();
        // Restarts the relay on a temporary relay.json that the test can rewrite, with the relay's
        // two key stores copied beside it.
        Path dir = Files.createTempDirectory("relay");
        for (String key : new String[] {"server.p12", "trust.p12"}) Files.copy(Paths.get("stubs/cloud", key), dir.resolve(key));
        Path file = dir.resolve("relay.json");
        String list = "{\"uid\": \"standin-user\", \"sid\": \"s2\", \"devices\": [{\"id\": \"7\", \"codper\": \"2002\", \"descr\": \"Warehouse\"}%s,"
                + " {\"id\": \"9\", \"codper\": \"2004\", \"descr\": \"Depot\"}]}";
        // Filling %s with Shop gives three devices: Warehouse, Shop and Depot. Filling it with ""
        // drops Shop.
        Files.write(file, String.format(list, ", {\"id\": \"8\", \"codper\": \"2003\", \"descr\": \"Shop\"}").getBytes());
        relay = new RelaySim(file.toString(), activity.getResources().getInteger(R.integer.relayPort), "127.0.0.1", panel.port());
        fetchRelayList(3);
        // Shop, at position 1, gets clerk/0000 and Depot, at position 2, gets admin/1234.
        editUser(1, "Shop", "clerk", "0000");
        editUser(2, "Depot", "admin", "1234");
        // The running relay serves the shortened list on the next fetch, and fetchRelayList(2)
        // waits for that.
        Files.write(file, String.format(list, "").getBytes());
        fetchRelayList(2);
        // Once Shop is gone, Warehouse shows no user, and Depot, now at position 1, still carries
        // admin. Its tap then connects with those credentials.
        assertFalse(secondLine(0).contains(activity.getString(R.string.titUser)));
        assertTrue(secondLine(1).contains("Depot") && secondLine(1).contains("admin"));
        tapRow(1);
        ConnectTest.waitFor(() -> ConnectionTaskFragment.currentListType == AppEnums.Screen.HOME);
        assertEquals(AppEnums.Screen.HOME, ConnectionTaskFragment.currentListType);
        activity.onBackPressed();
        ConnectTest.waitFor(() -> activity.getConnectionState() == AppEnums.ConnectionState.isNotConnected);
    }
}
