/*
 * Looks up the indices of the device, times and stimes columns once, so rows can be read by index.
 * A null cursor leaves every index at 0, and a missing column throws IllegalArgumentException.
 */
package com.brivanix.transfer.provider;

import android.database.Cursor;

/**
 * cache columns index
 */
public class DeviceStatColumns {
    public int timesIndex;
    public int stimesIndex;
    public int deviceIndex;

    public static DeviceStatColumns fromCursor(Cursor cursor) {
        DeviceStatColumns columns = new DeviceStatColumns();
        if (cursor != null) {
            columns.deviceIndex = cursor.getColumnIndexOrThrow("device");
            columns.timesIndex = cursor.getColumnIndexOrThrow("times");
            columns.stimesIndex = cursor.getColumnIndexOrThrow("stimes");
        }
        return columns;
    }
}
