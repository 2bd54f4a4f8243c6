/*
 * Wall-clock milliseconds; elapsedSince returns now minus the given epoch time.
 */
package com.mitara.mover.backup;

public class TimeUtils {

    public static long now() {
        return System.currentTimeMillis();
    }

    public static long elapsedSince(long time) {
        return now() - time;
    }

}
