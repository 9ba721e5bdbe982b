/*
 * Connects a direct Web device to a PanelSim and checks that it reaches home or is denied. connect
 * writes slot 0 straight into SharedPreferences, builds the activity so the list loads that slot,
 * sets the credentials and taps row 0. The connection then works in the background while waitFor
 * idles the main looper. close, connect and waitFor are static so that CloudTest can reuse them.
 */
package com.syvoria.unica;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import com.syvoria.mysentinel.R;
import com.syvoria.panelsim.PanelSim;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private PanelSim panel;
    private ActivityController<MainActivity> app;

    @Before
    public void startPanel() throws Exception {
        // Port 0 lets the system choose a free port, and panel.port() gives the one in use.
        panel = new PanelSim("stubs/panel/panel.json", 0);
    }

    @After
    public void stopPanel() throws Exception {
        // The app is closed first so its connection ends before the panel's socket goes away.
        close(app);
        panel.close();
    }

    /** Leaves the app as a user does, so that its connection and worker end with the test. */
    static void close(ActivityController<MainActivity> app) {
        // finish marks the activity as finishing, so the destroy that follows is a real exit
        // rather than a recreate.
        app.get().finish();
        app.pause().stop().destroy();
    }

    /** Stores a direct device for the panel stand-in, starts the app and taps the device. */
    static ActivityController<MainActivity> connect(int port, String user, String password) {
        Context ctx = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the slot is stored before the activity builds its list
        // from it.
        ctx.getSharedPreferences("device_data_0", Context.MODE_PRIVATE).edit()
                .putString(ctx.getString(R.string.keyDeviceName), "Home")
                .putString(ctx.getString(R.string.keyModel), "Unica")
                .putString(ctx.getString(R.string.keyCommunication), "Web")
                .putString(ctx.getString(R.string.keyIP), "127.0.0.1:" + port).commit();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = app.get();
        // Set after setup because starting the activity fills these arrays from each slot's token
        // (DeviceEditTest checks this). Values set earlier would be overwritten.
        ConnectionTaskFragment.deviceUsers[0] = user;
        ConnectionTaskFragment.devicePasswords[0] = password;
        ListView list = activity.headlinesFragment.getListView();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return app;
    }

    /**
     * Waits at most 300 rounds of idling and 20 ms sleeps, with no assert. The final idle delivers
     * anything posted during the last sleep.
     */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectingShowsHomeWithThePanelsAreas() throws Exception {
        app = connect(panel.port(), "admin", "1234");
        MainActivity activity = app.get();
        waitFor(() -> ConnectionTaskFragment.currentListType == AppEnums.Screen.HOME);
        assertEquals(AppEnums.Screen.HOME, ConnectionTaskFragment.currentListType);
        // The area names come from the panel's stub file.
        assertEquals("House", ((Button) activity.findViewById(R.id.idArea0)).getText().toString().trim());
        assertEquals("Garage", ((Button) activity.findViewById(R.id.idArea1)).getText().toString().trim());

        activity.onBackPressed();
        waitFor(() -> ConnectionTaskFragment.currentListType == AppEnums.Screen.DEVICE_LIST);
        // Back from home disconnects and returns to the device list.
        assertEquals(AppEnums.ConnectionState.isNotConnected, activity.getConnectionState());
    }

    @Test
    public void aWrongPasswordIsDenied() throws Exception {
        app = connect(panel.port(), "admin", "wrong");
        MainActivity activity = app.get();
        String denied = activity.getString(R.string.comAccessDenied);
        waitFor(() -> denied.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(denied, ShadowToast.getTextOfLatestToast());
        // A denied login leaves the device list on screen.
        assertEquals(AppEnums.Screen.DEVICE_LIST, ConnectionTaskFragment.currentListType);
    }
}
