/*
 * Holds a static enabled flag and a private static start time.
 */
package com.syvoria.util;

public class Config {
    public static boolean enabled;
    private static long startTime;
}
