/*
 * Thin wrappers over android.util.Log that write nothing unless the static enabled flag is set,
 * and it is false by default. The plain methods log under the fixed tag; the WithTag methods
 * prepend tagPrefix, so tag "net" logs as "movepro-net".
 */
package com.mitara.mover.backup;

import android.util.Log;

public class AppLog {

    public static String tag = "movepro";
    public static String tagPrefix = "movepro-";
    public static boolean enabled = false;

    public static void debug(String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }

    /**
     * The tag parameter shadows the static field, so the field is not used here.
     */
    public static void debugWithTag(String tag, String message) {
        if (enabled) {
            Log.d(tagPrefix + tag, message);
        }
    }

    public static void info(String message) {
        if (enabled) {
            Log.i(tag, message);
        }
    }

    public static void infoWithTag(String tag, String message) {
        if (enabled) {
            Log.i(tagPrefix + tag, message);
        }
    }

    public static void warn(String message) {
        if (enabled) {
            Log.w(tag, message);
        }
    }

    public static void errorWithTag(String tag, String message) {
        if (enabled) {
            Log.e(tagPrefix + tag, message);
        }
    }

    public static void warnWithTag(String tag, String message) {
        if (enabled) {
            Log.w(tagPrefix + tag, message);
        }
    }
}
