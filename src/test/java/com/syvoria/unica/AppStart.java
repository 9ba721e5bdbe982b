package com.syvoria.unica;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric (README): launches MainActivity as the manifest does and
 * prints the text the screen shows. -Dapp.connect=N then taps stored device N and prints the
 * screen the connection leads to. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(activity);
        String device = System.getProperty("app.connect");
        if (device != null) {
            activity.onConnectRequested(Integer.parseInt(device));
            for (int i = 0; i < 200 && ConnectionTaskFragment.currentListType != AppEnums.Screen.HOME; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            shadowOf(Looper.getMainLooper()).idle();
            print(activity);
        }
    }

    private static void print(MainActivity activity) {
        System.out.println("== screen: " + ConnectionTaskFragment.currentListType);
        dump(activity.getWindow().getDecorView());
    }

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
