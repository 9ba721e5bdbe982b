/*
 * Opens cameras from the cameras menu and watches their live views through nvrsdk and VideoPlayer.
 * pick clicks a camera button and waits until CameraLiveFragment has a view. frames parses a
 * player's content description to see streams advance, to see them stop when the screen is left,
 * and to see them react to the device going offline and online again.
 */
package com.syvoria.unica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.TextView;
import com.sdk.interfance.nvrsdk;
import com.sdk.network.VideoPlayer;
import com.syvoria.mysentinel.R;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CamerasTest {

    /**
     * JUnit creates a new instance for each test method, so every test starts from a freshly
     * set-up activity.
     */
    private final ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = app.get();

    @After
    public void leaveTheApp() {
        app.pause().stop().destroy();
    }

    /**
     * Polls at most 300 times, sleeping 20 ms and then idling the main looper (about 6 s in all).
     * The final assert turns a timeout into a failure, unlike ConnectTest.waitFor.
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    // menu, camera button, then the live view the login leads to
    private ViewGroup pick(int camera) throws InterruptedException {
        shadowOf(activity).clickMenuItem(R.id.action_cameras);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(camera).performClick();
        waitFor(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            return f instanceof CameraLiveFragment && f.getView() != null;
        });
        // The live area holds one player view per channel, in channel order.
        return activity.findViewById(R.id.cameraLiveArea);
    }

    private static String shown(ViewGroup area, int player) {
        // A null description becomes the text "null"; a player index past the last child throws.
        return String.valueOf(area.getChildAt(player).getContentDescription());
    }

    // frames the player has shown of the channel, -1 while it shows something else
    private static int frames(ViewGroup area, int player, int channel) {
        String text = shown(area, player), head = "Channel " + channel + "\nFrames ";
        // For "Channel 1\nFrames 12\n..." with channel 1 this returns 12. "Device Offline", or a
        // different channel number, gives -1.
        return text.startsWith(head) ? Integer.parseInt(text.substring(head.length()).split("\n")[0]) : -1;
    }

    @Test
    public void pickingACameraOpensTheLiveViewAndFramesReachItsPlayer() throws Exception {
        ViewGroup area = pick(R.id.idCam1);
        assertEquals("IPC Ingresso", ((TextView) activity.findViewById(R.id.cameraLiveTitleInt)).getText().toString());
        waitFor(() -> frames(area, 0, 1) >= 3);
    }

    @Test
    public void leavingStopsTheStreamsAndLogsOutThenTheGridCameraShowsThreeChannels() throws Exception {
        VideoPlayer single = (VideoPlayer) pick(R.id.idCam1).getChildAt(0);
        // Leaving is only tested once decoding has started, so the false state checked after back
        // means the stream was stopped.
        waitFor(single::getDecodeState);
        CameraLiveFragment live = (CameraLiveFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(single.getDecodeState());
        assertFalse(live.refreshHandler.hasMessages(1)); // its decode-time loop ends with it
        // After leaving, the session handle must be back at -1.
        assertEquals(-1, AppController.getInstance().getSessionHandle());
        ViewGroup grid = pick(R.id.idCam2);
        assertEquals("NVR Esterni", ((TextView) activity.findViewById(R.id.cameraLiveTitleInt)).getText().toString());
        // On the grid camera, player index i shows channel i+1, and each of the three must reach
        // two frames.
        waitFor(() -> frames(grid, 0, 1) >= 2 && frames(grid, 1, 2) >= 2 && frames(grid, 2, 3) >= 2);
    }

    @Test
    public void offlineThenOnlineChangesItsState() throws Exception {
        ViewGroup area = pick(R.id.idCam3);
        // The state change is delivered through the main looper, so it is idled before reading the
        // player and the toast. The toast texts are compared exactly, trailing space included.
        nvrsdk.getInstance(activity).setOnline(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Device Offline", shown(area, 0));
        assertEquals("-----device offline--------- ", ShadowToast.getTextOfLatestToast());
        nvrsdk.getInstance(activity).setOnline(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(area, 0).startsWith("Channel 1\nFrames"));
        assertEquals("-----device online--------", ShadowToast.getTextOfLatestToast());
    }
}
