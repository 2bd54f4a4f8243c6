/*
 * Reads rows from a provider whose cid column packs a device cid and a per-device index as
 * deviceCid * 100000000 + index. Both query methods fetch one device's rows in ascending cid
 * order, starting at a given index and returning at most BATCH_SIZE rows. Each row becomes a
 * TransferRecord or goes into a PushMessageBatch. isUnderLimit compares a result size with
 * BATCH_SIZE: a smaller result means no rows were left past that start. contentUri starts as
 * Uri.EMPTY and is the uri that both queries read.
 */
package com.brivanix.transfer.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.brivanix.transfer.api.DmPushMessage;

import java.util.ArrayList;
import java.util.List;

public class CidQueries {
    static final int BATCH_SIZE = 500;
    public static Uri contentUri = Uri.EMPTY;

    /**
     * For example, makeCid(12, 345) is 1200000345. An index of 100000000 or more spills into the
     * next device's range.
     */
    public static long makeCid(long deviceCid, int index) {
        return deviceCid * 100000000L + index;
    }

    /**
     * deviceCid is spliced in as text and the products are computed by SQL. The lower bound is
     * strict, so unlike the query methods this range leaves out index 0.
     */
    public static String cidRangeClause(String deviceCid) {
        return "cid>" + deviceCid + "*100000000 AND cid<(" + deviceCid + "+1)*100000000";
    }

    /**
     * Covers makeCid(cid, lastIndex) inclusive up to the next device's first cid, exclusive. For
     * example, cid 12 with lastIndex 40 covers 1200000040 to 1299999999. The row limit is appended
     * to the sort order, because this query overload has no separate limit parameter.
     */
    public static List<TransferRecord> queryRecords(Context context, long cid, int lastIndex) {
        Cursor cursor = context.getContentResolver()
                .query(contentUri,
                        new String[]{"cid", "title", "pos", "path",
                                "json"}, "cid>=? AND cid<?",
                        new String[]{String.valueOf(makeCid(cid, lastIndex)),
                                String.valueOf(makeCid(cid + 1, 0))},
                        "cid asc limit " + BATCH_SIZE);
        List<TransferRecord> list = new ArrayList<TransferRecord>();
        // A null cursor yields an empty list.
        if (cursor != null) {
            final int pos_col = cursor.getColumnIndexOrThrow("pos");
            final int cid_col = cursor.getColumnIndexOrThrow("cid");
            final int path_col = cursor.getColumnIndexOrThrow("path");
            final int json_col = cursor.getColumnIndexOrThrow("json");
            final int title_col = cursor.getColumnIndexOrThrow("title");
            try {
                while (cursor.moveToNext()) {
                    TransferRecord record = new TransferRecord();
                    record.cid = cursor.getLong(cid_col);
                    record.pos = cursor.getLong(pos_col);
                    record.path = cursor.getString(path_col);
                    record.json = cursor.getString(json_col);
                    record.title = cursor.getString(title_col);
                    list.add(record);
                }
            } finally {
                cursor.close();
            }
        }
        return list;
    }

    public static boolean isUnderLimit(int size) {
        return size < BATCH_SIZE;
    }

    /**
     * Uses the same range and limit as queryRecords, and a null cursor yields an empty batch.
     */
    public static PushMessageBatch queryMessages(Context context, long cid, int lastIndex) {
        Cursor cursor = context.getContentResolver()
                .query(contentUri, new String[]{"cid", "msg"},
                        "cid>=? AND cid<?",
                        new String[]{String.valueOf(makeCid(cid, lastIndex)),
                                String.valueOf(makeCid(cid + 1, 0))},
                        "cid asc limit " + BATCH_SIZE);
        PushMessageBatch batch = new PushMessageBatch();
        if (cursor != null) {
            final int msg_col = cursor.getColumnIndexOrThrow("msg");
            final int cid_col = cursor.getColumnIndexOrThrow("cid");
            try {
                while (cursor.moveToNext()) {
                    // Overwritten on every row, so it ends as the last row's cid and getIndex()
                    // gives the last index read; with no rows it stays 0.
                    batch.cid = cursor.getLong(cid_col);
                    DmPushMessage message = new DmPushMessage(cursor.getString(msg_col));
                    batch.messages.add(message);
                }
            } finally {
                cursor.close();
            }
        }
        return batch;
    }
}
