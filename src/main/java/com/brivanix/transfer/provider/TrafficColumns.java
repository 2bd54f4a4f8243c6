/*
 * Caches the cursor indices of the time column and six traffic counters, so each row can be read
 * by index without repeated name lookups. With a null cursor every index stays 0, and any missing
 * column throws IllegalArgumentException.
 */
package com.brivanix.transfer.provider;

import android.database.Cursor;

public class TrafficColumns {
    public int timeIndex;
    public int m_tx,m_rx,w_tx,w_rx,h_tx,h_rx;

    public static TrafficColumns fromCursor(Cursor cursor) {
        TrafficColumns columns = new TrafficColumns();
        if (cursor != null) {
            columns.timeIndex = cursor.getColumnIndexOrThrow("time");
            columns.m_tx = cursor.getColumnIndexOrThrow("m_tx");
            columns.m_rx = cursor.getColumnIndexOrThrow("m_rx");
            columns.h_tx = cursor.getColumnIndexOrThrow("h_tx");
            columns.h_rx = cursor.getColumnIndexOrThrow("h_rx");
            columns.w_tx = cursor.getColumnIndexOrThrow("w_tx");
            columns.w_rx = cursor.getColumnIndexOrThrow("w_rx");
        }
        return columns;
    }
}
