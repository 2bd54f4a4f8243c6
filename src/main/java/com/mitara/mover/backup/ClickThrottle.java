/*
 * Debounces clicks with one shared static timestamp taken from the uptime clock.
 */
package com.mitara.mover.backup;

import android.os.SystemClock;

public class ClickThrottle {
    private static long lastEventTime = 0;
    public static int shortDelayMs = 500;
    public static int longDelayMs = 800;
    public static int pendingCount = 0;

    public static boolean isRepeatedClick() {
        return isWithinInterval(shortDelayMs);
    }

    private static boolean isWithinInterval(int intervalMs) {
        boolean returnValue = false;
        long currentEventTime = SystemClock.uptimeMillis();
        long duration = currentEventTime - lastEventTime;
        // A hit leaves lastEventTime unchanged, so the window is measured from the last accepted
        // click: clicks at 0, 300 and 600 ms give false, true, false. A duration of 0 counts as a
        // new click.
        if (duration > 0 && duration < intervalMs) {
            returnValue = true;
        } else {
            lastEventTime = currentEventTime;
        }
        return returnValue;
    }

}
