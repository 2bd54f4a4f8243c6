/*
 * Follows one download row through TransferSyncWorker and checks the callbacks sent to a
 * registered TransferListener and to a per-task TransferObserver. Recorder turns each callback
 * into a short string on a blocking queue, and next() takes them one at a time, so each assertion
 * pins both what arrived and in what order. For every change made here the observer hears before
 * the listener. The worker runs from start() until stop(), which sits in finally so its thread
 * ends with the test.
 */
package com.brivanix.transfer.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.brivanix.transfer.api.DmTransferItem;
import com.brivanix.transfer.api.DmTransferManager;
import com.brivanix.transfer.api.DmTransferManager.BatchUpdateData;
import com.brivanix.transfer.api.DmTransferManager.TransferListener;
import com.brivanix.transfer.api.DmTransferManager.TransferObserver;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TransferSyncWorkerTest {

    /**
     * A blocking queue lets the test thread wait for callbacks that may come from the worker's
     * thread.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

    /**
     * Waits up to ten seconds. Returning "timeout" in place of null makes a missing event fail the
     * next assertEquals with a readable value.
     */
    private String next() throws InterruptedException {
        String event = events.poll(10, TimeUnit.SECONDS);
        return event == null ? "timeout" : event;
    }

    private ContentValues status(int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        return values;
    }

    /**
     * One object plays both roles, so observer and listener events land in a single queue in the
     * order they occurred. The empty methods are callbacks this test does not check.
     */
    private class Recorder extends TransferObserver implements TransferListener {
        @Override
        public void onChanged(long id, DmTransferItem item) {
            // A null item means the task was deleted.
            events.add(item == null ? "observer deleted" : "observer " + item.mStatus);
        }

        public void transferNewTask(DmTransferItem item) {
        }

        /**
         * Records just the status from the changed values, so "update 9" means the listener saw
         * status 9.
         */
        public void transferTaskUpdate(int id, ContentValues values) {
            events.add("update " + values.getAsInteger("status"));
        }

        /**
         * Records how many task ids the batch covered.
         */
        public void transferTasksUpdate(BatchUpdateData data) {
            events.add("batch " + data.mIdList.size());
        }

        public void transferTaskDeleted(int[] ids) {
            events.add("deleted " + ids.length);
        }

        public void transferRegisterDone() {
            events.add("registered");
        }

        public void downloadThreadStart(DmTransferItem item) {
        }

        public void downloadThreadEnd(DmTransferItem item) {
        }

        public void transferTaskActivated(DmTransferItem item) {
        }

        public void transferTasksActivated(List<DmTransferItem> items) {
        }
    }

    @Test
    public void observersAndListenersFollowOneTask() throws Exception {
        ContentValues row = new ContentValues();
        row.put("url", "http://127.0.0.1/a");
        row.put("totalbytes", 10);
        row.put("category", "file");
        row.put("device", "D1");
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(DmTransferManager.DOWNLOAD_CONTENT_URI, row);
        // Provider ids are longs, but the worker's calls take an int id.
        int id = (int) ContentUris.parseId(uri);
        TransferSyncWorker worker = new TransferSyncWorker();
        Recorder recorder = new Recorder();
        try {
            // Registering the listener yields "registered" before any task event.
            worker.addListener(recorder);
            assertEquals("registered", next());
            // the start resets a pending (8) Zapya-network download to waiting for the user (12)
            worker.addObserver(id, recorder);
            assertEquals("observer 12", next());

            worker.updateTask(id, status(9));
            assertEquals("observer 9", next());
            assertEquals("update 9", next());
            // A batch over a single id yields one observer event for the task and a batch event of
            // size 1.
            worker.batchUpdate(Collections.singletonList(id), status(7));
            assertEquals("observer 7", next());
            assertEquals("batch 1", next());

            // a batlog row's uri carries a cid, not a task id: no task update
            worker.enqueue(status(1), ContentUris.withAppendedId(CidQueries.contentUri, CidQueries.makeCid(id, 1)), false);
            // The queued status write is applied to the provider only after the callbacks, so the
            // loop below polls the row.
            worker.start();
            worker.enqueueUpdate(status(0), uri);
            assertEquals("observer 0", next());
            assertEquals("update 0", next());
            // Re-reads the row every 50 ms for up to ten seconds until the status 0 is written.
            long deadline = System.currentTimeMillis() + 10000;
            while (readStatus(uri) != 0 && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            assertEquals(0, readStatus(uri));

            // Deleting gives the observer a null item and the listener an array holding one id.
            worker.deleteTask(id);
            assertEquals("observer deleted", next());
            assertEquals("deleted 1", next());
        } finally {
            worker.stop();
        }
    }

    /**
     * Reads the row's status the same way as the provider test's firstLong: it needs a row, and
     * the cursor is closed in finally.
     */
    private int readStatus(Uri uri) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[] { "status" }, null, null, null);
        try {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }
}
