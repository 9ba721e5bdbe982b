/*
 * Drives one app start from system properties, and each optional step acts on the same
 * MainActivity before the next. UI actions are followed by idling the main looper, so posted work
 * and fragment transactions run before the next step looks at the screen. Work that runs in the
 * background, such as the relay fetch or a connection, is waited out by loops that sleep and idle.
 * The screen is printed by walking the view tree for visible text.
 */
package com.syvoria.unica;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.syvoria.mysentinel.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start under Robolectric (README): launches MainActivity as the manifest does and
 * prints the text the screen shows. -Dapp.device=host:port,user,password first adds a direct
 * device through the device editor, as a user does; -Dapp.relay fetches the relay's device list
 * (Connect.startQuery); -Dapp.push=cloudId,title,text has the push stand-in deliver a message and
 * opens the notifications screen; -Dapp.connect=N then taps stored device N and prints the screen the
 * connection leads to. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // the platform's parts: its trust store (the stand-in CA) and the bound MQTT service
        com.syvoria.cloudsim.RelaySim.usePlatformTrust("stubs/cloud");
        // Binding this MqttService instance makes the app's bindService calls reach it in-process;
        // the service's create must run before onBind.
        org.eclipse.paho.android.service.MqttService mqtt = Robolectric.buildService(
                org.eclipse.paho.android.service.MqttService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(
                RuntimeEnvironment.getApplication(), mqtt.getClass()), mqtt.onBind(new Intent()));
        // setup runs create, start and resume, so the device list is on screen before any step.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = app.get();
        String device = System.getProperty("app.device");
        if (device != null) {
            // The property needs host:port, user and password separated by commas; fewer parts
            // throw ArrayIndexOutOfBoundsException below.
            String[] d = device.split(",");
            activity.onEmptyListClick();
            idle();
            // Model and communication come first because the editor has no keyIP preference until
            // they are chosen (DeviceEditTest checks that it is null on a fresh editor).
            String[][] fields = {{"keyModel", "Unica"}, {"keyCommunication", "Web"}, {"keyDeviceName", "Panel"},
                    {"keyCode", "1"}, {"keyIP", d[0]}, {"keyUser", d[1]}, {"keyPassword", d[2]}};
            for (String[] f : fields) {
                Preference p = ((DeviceSettingsFragment) activity.getSupportFragmentManager()
                        .findFragmentById(R.id.fragment_container)).findPreference(f[0]);
                // List choices take setValue and text fields take setText; any other preference
                // type would fail the cast.
                if (p instanceof ListPreference) ((ListPreference) p).setValue(f[1]);
                else ((EditTextPreference) p).setText(f[1]);
            }
            shadowOf(activity).clickMenuItem(R.id.action_save_device);
            idle();
        }
        if (System.getProperty("app.relay") != null) {
            shadowOf(activity).clickMenuItem(R.id.action_relay_list);
            // There is no end condition: the loop always idles 150 times with 20 ms sleeps (about
            // 3 s) so the fetched list can reach the screen.
            for (int i = 0; i < 150; i++) {
                idle();
                Thread.sleep(20);
            }
        }
        String push = System.getProperty("app.push");
        if (push != null) {
            String[] m = push.split(",");
            // The message needs three comma-separated parts, and date is the current time as text.
            // Robolectric only records started services, so the next started intent is taken and
            // the PushReceiver is built and started with it by hand.
            com.google.firebase.messaging.FirebaseMessagingService.send(activity,
                    java.util.Map.of("source", m[0], "title", m[1], "body", m[2], "date", new java.util.Date().toString()));
            Robolectric.buildService(PushReceiver.class,
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
            // The first print shows the screen the push arrives on; the print after the
            // notifications menu shows that screen.
            print(activity);
            shadowOf(activity).clickMenuItem(R.id.action_notifications);
            idle();
        }
        print(activity);
        String connect = System.getProperty("app.connect");
        if (connect != null) {
            activity.onConnectRequested(Integer.parseInt(connect));
            // Waits at most 300 rounds of 20 ms for the static screen type to leave DEVICE_LIST.
            // The extra 200 ms and idle let the new screen fill in before it is printed.
            for (int i = 0; i < 300 && ConnectionTaskFragment.currentListType == AppEnums.Screen.DEVICE_LIST; i++) {
                idle();
                Thread.sleep(20);
            }
            Thread.sleep(200);
            idle();
            print(activity);
        }
        // finish before destroy makes the teardown a real exit, so the connection and its worker
        // end.
        activity.finish();
        app.pause().stop().destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(MainActivity activity) {
        System.out.println("== screen: " + ConnectionTaskFragment.currentListType);
        dump(activity.getWindow().getDecorView());
    }

    /**
     * Depth-first walk that prints the non-empty text of each visible TextView, buttons included.
     * An invisible or gone view hides its whole subtree.
     */
    private static void dump(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                dump(((ViewGroup) view).getChildAt(i));
    }
}
