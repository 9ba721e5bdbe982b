/*
 * Robolectric tests that drive the app through its event history and picture screens against a
 * simulated panel. Each test connects in connect() and waits for the HOME screen. close() shuts
 * both the activity and the simulator, because screen and connection state live in static fields
 * of ConnectionTaskFragment that every test reads. The helpers chain together: history() opens a
 * history list through tap(), photoOf() opens an event's PhotoFragment from a row, swipe() moves
 * its pager, and page() with assertShowsPicture() inspects one page. The waits poll
 * connection.pendingPage until no picture download is outstanding, and only then is a page
 * checked.
 */
package com.syvoria.unica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.syvoria.mysentinel.R;
import com.syvoria.panelsim.PanelSim;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class HistoryPhotoTest {
    private PanelSim panel;
    private ActivityController<MainActivity> app;
    private MainActivity activity;

    @Before
    public void connect() throws Exception {
        // With this set, bytes that are not an image give no bitmap, and the decode-error test
        // depends on that to see its message.
        ShadowBitmapFactory.setAllowInvalidImageData(false); // only real pictures decode
        panel = new PanelSim("stubs/panel/panel.json", 0);
        // Logs in as admin with code 1234 on the simulator's port; the setup then waits for HOME
        // because the login ends asynchronously.
        app = ConnectTest.connect(panel.port(), "admin", "1234");
        activity = app.get();
        ConnectTest.waitFor(() -> ConnectionTaskFragment.currentListType == AppEnums.Screen.HOME);
    }

    @After
    public void close() throws Exception {
        ConnectTest.close(app);
        panel.close();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Opens the tab and waits for the button to exist before clicking it, so findViewById does not
     * return null. It then waits until the container holds a resumed fragment of the expected
     * class.
     */
    private void tap(int tab, int button, Class<?> screen) throws Exception {
        activity.openTab(tab);
        ConnectTest.waitFor(() -> activity.findViewById(button) != null);
        activity.findViewById(button).performClick();
        ConnectTest.waitFor(() -> screen.isInstance(shown()) && shown().isResumed());
    }

    private ListView history(int button) throws Exception {
        // Both history buttons sit on tab 3 and lead to a HisEventFragment, whose list is
        // returned.
        tap(3, button, HisEventFragment.class);
        return ((HisEventFragment) shown()).getListView();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Joins the time, name, area and zone texts with the photo view's tag, separated by spaces.
     * Row 0 gives "2024-05-12 08:48 System Area armed 12", with the tag 12 last.
     */
    private static String row(ListView list, int i) {
        View v = list.getAdapter().getView(i, null, list);
        return text(v, R.id.his_time_event_item) + " " + text(v, R.id.his_name_event_item) + " " + text(v, R.id.his_area_event_item)
                + " " + text(v, R.id.his_zone_event_item) + " " + v.findViewById(R.id.his_foto).getTag();
    }

    /** Taps the event in row i and waits until its first picture is in. */
    private PhotoFragment photoOf(ListView list, int i) throws Exception {
        // A fresh row view is built for position i and passed with it to performItemClick, as a
        // user tap would be.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
        ConnectTest.waitFor(() -> shown() instanceof PhotoFragment && ConnectionTaskFragment.connection.pendingPage == 0);
        return (PhotoFragment) shown();
    }

    private PhotoFragment swipe(PhotoFragment photo, int page) throws Exception {
        // Pager items count from 0 but pages are tagged from 1, so page 2 selects item 1; the wait
        // then lets that page's download finish.
        photo.getPager().setCurrentItem(page - 1);
        ConnectTest.waitFor(() -> ConnectionTaskFragment.connection.pendingPage == 0);
        return photo;
    }

    private static View page(PhotoFragment photo, int page) {
        // Finds a page's view by its 1-based tag, so it only returns a view for pages the pager
        // has created.
        return photo.getPager().findViewWithTag(page);
    }

    private static void assertShowsPicture(View page) {
        assertEquals(View.VISIBLE, page.findViewById(R.id.idPhotoToDisplay).getVisibility());
        assertNotNull(((ImageView) page.findViewById(R.id.idPhotoToDisplay)).getDrawable());
    }

    @Test
    public void historyListsThePanelsEventsAndLoadsTheNextBatchAtTheEnd() throws Exception {
        ListView list = history(R.id.history_complete);
        assertEquals("Event history - complete", text(activity.getWindow().getDecorView(), R.id.hisEventTitle));
        assertEquals("2024-05-12 08:48 System Area armed 12", row(list, 0));
        assertEquals("2024-05-11 08:44 Front door Low battery -1", row(list, 1));
        assertEquals(11, list.getAdapter().getCount()); // a batch of 10 and the loading row

        // Scrolling to position 10, the loading row, asks for the next batch. The count then goes
        // from 11 to 12: the first 10 events plus 2 more, with the loading row gone.
        list.setSelection(10);
        ConnectTest.waitFor(() -> list.getAdapter().getCount() == 12);
        assertEquals("2024-05-01 08:04 Front door Area disarmed -1", row(list, 11)); // a short batch: no loading row

        // Back returns to the history tab so the second button can be tapped.
        activity.onBackPressed();
        ListView system = history(R.id.history_system);
        assertEquals("Event history - system", text(activity.getWindow().getDecorView(), R.id.hisEventTitle));
        assertEquals(3, system.getAdapter().getCount());
        assertEquals("2024-05-08 08:32 System Zone alarm -1", row(system, 1));
    }

    @Test
    public void anEventsPicturesArriveDecodedPageByPageAndShowFullScreen() throws Exception {
        // Row 0 is the "Area armed" event, and its first page must be decoded before the view is
        // asserted.
        PhotoFragment photo = photoOf(history(R.id.history_complete), 0);
        assertEquals("Photo - Area armed", text(photo.getView(), R.id.photoTitle));
        assertShowsPicture(page(photo, 1));

        swipe(photo, 2);
        assertShowsPicture(page(photo, 2));
        assertEquals("Downloading image 100%", text(page(photo, 2), R.id.pbPhotoProgressPercentage)); // bytes of the total
        // Robolectric records the full-screen start instead of running it, so the intent is
        // captured and the activity is built from it by hand. That activity's first content child
        // must hold a drawable.
        photo.getView().findViewById(R.id.idImFullScreen).performClick();
        Intent full = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectionTaskFragment.filesDirPath + "2_12_base64.bin", full.getStringExtra("filePath"));
        ActivityController<FullScreenViewActivity> screen = Robolectric.buildActivity(FullScreenViewActivity.class, full).setup();
        assertNotNull(((ImageView) ((android.view.ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0)).getDrawable());
        screen.get().onBackPressed();
        // The full-screen activity is driven through the rest of its lifecycle, so the photo
        // fragment can be checked as still shown.
        screen.pause().stop().destroy();
        assertEquals(photo, shown());
        activity.onBackPressed();
        ConnectTest.waitFor(() -> shown() instanceof HisEventFragment);
        assertEquals(HisEventFragment.class, shown().getClass());
    }

    @Test
    public void aZoneCameraTakesALivePicture() throws Exception {
        // The camera list is on tab 2, and its only row must be enabled to be tapped.
        tap(2, R.id.ima_photo, PhotoListFragment.class);
        ListView list = ((PhotoListFragment) shown()).getListView();
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Garden camera", text(row, R.id.zonePhotoName));
        assertEquals(true, list.getAdapter().isEnabled(0));
        list.performItemClick(row, 0, 0);
        // the photo screen lays out its first page before the panel's answer is handled, as on a device
        activity.getSupportFragmentManager().executePendingTransactions();
        ((PhotoFragment) shown()).getPager().measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        // The wait ends once the photo screen is up and no page is pending; page 1 and the
        // full-screen button are then checked.
        ConnectTest.waitFor(() -> shown() instanceof PhotoFragment && ConnectionTaskFragment.connection.pendingPage == 0);
        assertShowsPicture(page((PhotoFragment) shown(), 1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.idImFullScreen).getVisibility());
    }

    @Test
    public void aMissingPictureShowsTheDecodeError() throws Exception {
        // Row 3's event has no file for page 2, so that page shows the decode message and hides
        // its image view.
        PhotoFragment photo = swipe(photoOf(history(R.id.history_complete), 3), 2);
        assertEquals("The image cannot be decoded", text(page(photo, 2), R.id.pbPhotoProgressPercentage));
        assertEquals(View.GONE, page(photo, 2).findViewById(R.id.idPhotoToDisplay).getVisibility());
        swipe(photo, 3); // a file whose text is not Base64
        assertEquals("The image cannot be decoded", text(page(photo, 3), R.id.pbPhotoProgressPercentage));
    }
}
