/*
 * Robolectric tests of push notifications for a cloud device stored as "dev42" in slot 0.
 * startAndPush() builds MainActivity and feeds each title through push(), which sends a message
 * and runs the PushReceiver service from the intent the send started. The notifications screen is
 * opened from the options menu and read through its laid-out rows, newest first, while
 * NotificationsDatabase is checked for what was stored. The last test connects from a notification
 * to a simulated panel and checks the back stack and the connection state.
 */
package com.syvoria.unica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.syvoria.mysentinel.R;
import com.syvoria.panelsim.PanelSim;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /** Stores cloud device "dev42" in slot 0, starts the app and pushes the given titles, oldest first. */
    private static MainActivity startAndPush(String... titles) {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("device_data_0", Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.keyModel), "Unica")
                .putString(app.getString(R.string.keyCommunication), "Cloud")
                .putString(app.getString(R.string.keyCloudIdDevice), "dev42").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String title : titles)
            push(title, "dev42");
        return activity;
    }

    private static void push(String title, String source) {
        Application app = RuntimeEnvironment.getApplication();
        FirebaseMessagingService.send(app, Map.of("title", title, "body", "text", "date", "12:00", "source", source));
        // The service is built from the intent the send started and run through create and one
        // startCommand, so each push is handled before the next is sent.
        Robolectric.buildService(PushReceiver.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    private static ListView openNotifications(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_notifications);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(android.R.id.list);
    }

    private static String title(ListView list, int row) {
        // Reads laid-out children, so a row index is a child index and only rows on screen can be
        // read.
        return ((TextView) list.getChildAt(row).findViewById(R.id.not_intro)).getText().toString();
    }

    @Test
    public void aPushedMessageIsListedAndPutsTheBellOnItsDevice() {
        MainActivity activity = startAndPush("Alarm zone 1");
        ListView list = openNotifications(activity);
        assertEquals(1, list.getCount());
        assertEquals("Alarm zone 1", title(list, 0));

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ListView devices = activity.headlinesFragment.getListView();
        ImageView icon = devices.getAdapter().getView(0, null, devices).findViewById(R.id.imageLabel);
        assertEquals(R.drawable.ic_unica_bell, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void deletingANotificationRemovesExactlyThatRow() {
        MainActivity activity = startAndPush("first", "second", "third");
        ListView list = openNotifications(activity);
        // The titles were pushed oldest first and list newest first: third, second, first.
        assertEquals("third", title(list, 0));
        // The row is item-clicked before its delete button is pressed. Deleting row 1, "second",
        // leaves third and first on screen and two rows in the database.
        list.performItemClick(list.getChildAt(1), 1, 0);
        list.getChildAt(1).findViewById(R.id.not_butt_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, list.getCount());
        assertEquals("third", title(list, 0));
        assertEquals("first", title(list, 1));
        assertEquals(2, new NotificationsDatabase(activity).getAllNotifications().size());
    }

    /** Connect on a notification: none for a device no longer stored; Back from its HOME returns here disconnected. */
    @Test
    public void connectOnANotificationReachesOnlyAStoredDeviceAndBackDisconnects() throws Exception {
        PanelSim panel = new PanelSim("stubs/panel/panel.json", 0);
        try {
            MainActivity activity = startAndPush("Alarm zone 1");
            // A message from the unknown source "gone" is pushed after the first, so it becomes
            // row 0 and "Alarm zone 1" moves to row 1.
            push("Old panel", "gone");
            // Slot 0 is switched to Web at the simulator's address only after the pushes, so the
            // later connect can reach the simulator.
            activity.getSharedPreferences("device_data_0", Context.MODE_PRIVATE).edit()
                    .putString(activity.getString(R.string.keyCommunication), "Web")
                    .putString(activity.getString(R.string.keyIP), "127.0.0.1:" + panel.port()).commit();
            ConnectionTaskFragment.deviceUsers[0] = "admin";
            ConnectionTaskFragment.devicePasswords[0] = "1234";
            ListView list = openNotifications(activity);
            // Connecting from row 0, whose source matches no stored device, leaves the app
            // disconnected with NOTIFICATIONS at the bottom of the back stack.
            list.performItemClick(list.getChildAt(0), 0, 0);
            list.getChildAt(0).findViewById(R.id.not_butt_connect).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(AppEnums.ConnectionState.isNotConnected, activity.getConnectionState());
            assertEquals(AppEnums.Screen.NOTIFICATIONS.name(), activity.getSupportFragmentManager().getBackStackEntryAt(0).getName());

            // Row 1 belongs to dev42, now in slot 0, so connecting reaches HOME; Back then
            // disconnects and shows the notifications list again.
            list.performItemClick(list.getChildAt(1), 1, 0);
            list.getChildAt(1).findViewById(R.id.not_butt_connect).performClick();
            ConnectTest.waitFor(() -> ConnectionTaskFragment.currentListType == AppEnums.Screen.HOME);
            activity.onBackPressed();
            ConnectTest.waitFor(() -> activity.getConnectionState() == AppEnums.ConnectionState.isNotConnected);
            assertEquals(AppEnums.ConnectionState.isNotConnected, activity.getConnectionState());
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof NotificationsFragment);
        } finally {
            // Closed in finally, so a failing assertion does not leave the simulator running.
            panel.close();
        }
    }
}
