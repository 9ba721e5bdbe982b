/*
 * Reads display metrics once and caches them in static fields, including the size in
 * density-independent units, then copies the pixel width and height into TimeFormat.
 * getRealScreenHeight asks for the full display height through reflection.
 */
package com.syvoria.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.sdk.network.TimeFormat;

import java.lang.reflect.Method;

public class ScreenUtil {

    private static boolean isInit = false;
    public static int screenWidth;
    public static int screenHeight;
    public static float density;
    public static float scaledDensity;
    public static float densityDpi;
    public static int dpWidth;
    public static int dpHeight;
    public static int realScreenHeight;
    public static int reserved;

    public static void init(Context context) {

        if (isInit) {
            return;
        }
        // A null context returns before isInit is set, so a later call with a context can still
        // initialise.
        if (context == null) {
            return;
        }
        isInit = true;
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        realScreenHeight = getRealScreenHeight(context);
        density = dm.density;
        // Pixels are divided by density and truncated, so 1080 px at density 3.0 gives 360.
        dpWidth = (int) (screenWidth / dm.density);
        dpHeight = (int) (screenHeight / dm.density);
        scaledDensity = dm.scaledDensity;
        densityDpi = dm.densityDpi;
        TimeFormat.displayWidth = screenWidth;
        TimeFormat.displayHeight = screenHeight;
    }

    public static int getRealScreenHeight(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        int realHeight = 0;
        // getRealMetrics is looked up reflectively; stays 0 where it is unavailable
        try {
            Class<?> c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            // getRealMetrics reports the whole display without subtracting system decorations, so
            // this height can exceed screenHeight.
            method.invoke(display, dm);
            realHeight = dm.heightPixels;
        } catch (Exception e) {
        }
        return realHeight;
    }
}
