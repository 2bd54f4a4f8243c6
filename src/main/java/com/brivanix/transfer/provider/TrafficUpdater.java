/*
 * Writes traffic counters to the traffic content uri in one update with no selection. Only
 * counters greater than zero go into the values, so zero or negative arguments are left out. If
 * every argument is zero, the update receives empty values. Returns the row count that the
 * provider reports.
 */
package com.brivanix.transfer.provider;

import android.content.ContentValues;
import android.content.Context;

import com.brivanix.transfer.api.DmTransferManager;

public class TrafficUpdater {
    public static int updateTraffic(Context context, long m_tx, long m_rx, long w_tx,
                                    long w_rx, long h_tx, long h_rx) {
        ContentValues contentValues = new ContentValues();
        if (m_tx > 0) {
            contentValues.put("m_tx", m_tx);
        }
        if (m_rx > 0) {
            contentValues.put("m_rx", m_rx);
        }
        if (w_tx > 0) {
            contentValues.put("w_tx", w_tx);
        }
        if (w_rx > 0) {
            contentValues.put("w_rx", w_rx);
        }
        if (h_tx > 0) {
            contentValues.put("h_tx", h_tx);
        }
        if (h_rx > 0) {
            contentValues.put("h_rx", h_rx);
        }
        return context.getContentResolver().update(DmTransferManager.TRAFFIC_CONTENT_URI, contentValues, null, null);
    }
}
