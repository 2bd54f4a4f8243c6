/*
 * Exercises the transfer content provider through the application ContentResolver. Downloads and
 * uploads inserted through their own URIs share one table that the transfer URI sees whole, and
 * status updates feed per-device traffic counts. Deletes go in two stages through the logs view,
 * and traffic sums and push messages are checked too. Row counts come from TransferHarness.count,
 * while insertTransfer and firstLong keep each step to one line.
 */
package com.brivanix.transfer.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static com.brivanix.transfer.upload.TransferHarness.count;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.brivanix.transfer.api.DmTransferManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DmTransferProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Fills only the columns the tests need: a url built from the device name, 10 total bytes, the
     * file category and the isdir flag, which is 1 for a folder row. The returned uri ends in the
     * new row's id.
     */
    private Uri insertTransfer(Uri uri, String device, int isdir) {
        ContentValues values = new ContentValues();
        values.put("url", "http://127.0.0.1/" + device);
        values.put("totalbytes", 10);
        values.put("category", "file");
        values.put("device", device);
        values.put("isdir", isdir);
        return resolver.insert(uri, values);
    }

    /**
     * Reads the single requested column of the first row as a long. With no rows moveToFirst fails
     * and getLong throws, so each caller expects a row. The cursor is closed in finally.
     */
    private long firstLong(Uri uri, String column, String where) {
        Cursor cursor = resolver.query(uri, new String[] { column }, where, null, null);
        try {
            cursor.moveToFirst();
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    @Test
    public void downloadAndUploadViewsShareTheTransferTableAndCountPerDevice() {
        Uri down = insertTransfer(DmTransferManager.DOWNLOAD_CONTENT_URI, "D1", 0);
        Uri up = insertTransfer(DmTransferManager.UPLOAD_CONTENT_URI, "D1", 0);
        assertNotNull(down);
        assertEquals(1, count(DmTransferManager.DOWNLOAD_CONTENT_URI, null));
        assertEquals(1, count(DmTransferManager.UPLOAD_CONTENT_URI, null));
        // One row was inserted through each view, so each view sees one while the combined
        // transfer URI sees both.
        assertEquals(2, count(DmTransferManager.TRANSFER_CONTENT_URI, null));
        // the download insert fills its defaults: status 8 (pending), currentbytes -1
        assertEquals(8, firstLong(down, "status", null));

        ContentValues values = new ContentValues();
        values.put("status", 0);
        // An update through the download's own uri changes exactly that one row.
        assertEquals(1, resolver.update(down, values, null, null));
        // an upload id is not a download row
        assertEquals(0, resolver.update(ContentUris.withAppendedId(DmTransferManager.DOWNLOAD_CONTENT_URI,
                ContentUris.parseId(up)), values, null, null));
        // fk triggers: two inserts and one success for D1
        assertEquals(2, firstLong(DmTransferManager.TRAFFIC_DETAIL_CONTENT_URI, "times", "device='D1'"));
        // stimes rose only with the status 0 update, while times also counts the upload insert,
        // which was never updated.
        assertEquals(1, firstLong(DmTransferManager.TRAFFIC_DETAIL_CONTENT_URI, "stimes", "device='D1'"));
    }

    @Test
    public void deletingFromTransfersThenLogsRemovesTheRowAndItsBatlog() {
        Uri dir = insertTransfer(DmTransferManager.UPLOAD_CONTENT_URI, "D2", 1);
        long id = ContentUris.parseId(dir);
        ContentValues log = new ContentValues();
        // makeCid ties the batlog row to the folder transfer's id, with 1 as its second part, so
        // queryRecords for that id finds it.
        log.put("cid", CidQueries.makeCid(id, 1));
        log.put("path", "/a");
        log.put("title", "a");
        resolver.insert(CidQueries.contentUri, log);
        assertEquals(1, CidQueries.queryRecords(RuntimeEnvironment.getApplication(), id, 0).size());

        // the first delete only hides the row from the transfer views
        assertEquals(1, resolver.delete(dir, null, null));
        // After the first delete the upload view is empty, yet the row still shows in the logs
        // view, both in the whole list and at its own id.
        assertEquals(0, count(DmTransferManager.UPLOAD_CONTENT_URI, null));
        assertEquals(1, count(DmTransferManager.LOGS_CONTENT_URI, null));
        assertEquals(1, count(ContentUris.withAppendedId(DmTransferManager.LOGS_CONTENT_URI, id), null));
        // the second, from the logs, removes it, and del_log_2 clears its batlog rows
        assertEquals(1, resolver.delete(DmTransferManager.LOGS_CONTENT_URI, null, null));
        // Both the transfer row and the batlog row are now gone, so neither view nor queryRecords
        // finds anything.
        assertEquals(0, count(DmTransferManager.LOGS_CONTENT_URI, null));
        assertEquals(0, CidQueries.queryRecords(RuntimeEnvironment.getApplication(), id, 0).size());
    }

    @Test
    public void clearDatabaseRemovesDownloadsUploadsAndTheirLogs() {
        insertTransfer(DmTransferManager.DOWNLOAD_CONTENT_URI, "D3", 0);
        insertTransfer(DmTransferManager.UPLOAD_CONTENT_URI, "D3", 0);
        // One clearDatabase call empties the table for both directions and leaves nothing in the
        // logs view either.
        DmTransferManager.clearDatabase(resolver);
        assertEquals(0, count(DmTransferManager.TRANSFER_CONTENT_URI, null));
        assertEquals(0, count(DmTransferManager.LOGS_CONTENT_URI, null));
    }

    @Test
    public void trafficDeltasAddUpAndPushMessagesAreStored() {
        // The first call reports one row changed. The assertions below show that the second
        // argument feeds m_rx and the third feeds w_tx.
        assertEquals(1, TrafficUpdater.updateTraffic(RuntimeEnvironment.getApplication(), 0, 100, 0, 0, 0, 0));
        TrafficUpdater.updateTraffic(RuntimeEnvironment.getApplication(), 0, 50, 7, 0, 0, 0);
        // Deltas add up: 100 + 50 = 150 in m_rx, while w_tx got only the 7 from the second call.
        assertEquals(150, firstLong(DmTransferManager.TRAFFIC_CONTENT_URI, "m_rx", null));
        assertEquals(7, firstLong(DmTransferManager.TRAFFIC_CONTENT_URI, "w_tx", null));

        ContentValues msg = new ContentValues();
        msg.put("type", 1);
        msg.put("body", "hello");
        // A push row needs only type and body. The returned uri addresses that row alone, so the
        // count and delete below act on one row.
        Uri uri = resolver.insert(DmTransferManager.PUSH_CONTENT_URI, msg);
        assertEquals(1, count(uri, null));
        assertEquals(1, resolver.delete(uri, null, null));
        assertEquals(0, count(DmTransferManager.PUSH_CONTENT_URI, null));
    }
}
