package com.syvoria.unica;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.syvoria.mysentinel.R;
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
        for (String title : titles) {
            FirebaseMessagingService.send(app, Map.of("title", title, "body", "text", "date", "12:00", "source", "dev42"));
            Robolectric.buildService(PushReceiver.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        }
        return activity;
    }

    private static ListView openNotifications(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_notifications);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(android.R.id.list);
    }

    private static String title(ListView list, int row) {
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
        assertEquals("third", title(list, 0));
        list.performItemClick(list.getChildAt(1), 1, 0);
        list.getChildAt(1).findViewById(R.id.not_butt_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, list.getCount());
        assertEquals("third", title(list, 0));
        assertEquals("first", title(list, 1));
        assertEquals(2, new NotificationsDatabase(activity).getAllNotifications().size());
    }
}
