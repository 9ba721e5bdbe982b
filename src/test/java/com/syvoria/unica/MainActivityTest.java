/*
 * Starts MainActivity from the package's launch intent with no device stored, and checks that the
 * device list screen is current and shows its noDevices prompt.
 */
package com.syvoria.unica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;
import com.syvoria.mysentinel.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartsOnTheDeviceListWithItsEmptyPrompt() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        TextView empty = activity.findViewById(android.R.id.empty);
        // isShown() is true only when the empty view and all its parents are visible, so the
        // prompt is really on screen.
        assertTrue(empty.isShown());
        assertEquals(activity.getString(R.string.noDevices), empty.getText().toString());
        assertEquals(AppEnums.Screen.DEVICE_LIST, ConnectionTaskFragment.currentListType);
    }
}
