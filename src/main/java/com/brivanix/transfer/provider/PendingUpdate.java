/*
 * One queued provider write: the values for a uri, whether it is an insert or an update, and when
 * it becomes due, with dueTime 0 meaning at once. valueCount treats null values as empty.
 */
package com.brivanix.transfer.provider;

import android.content.ContentValues;
import android.net.Uri;

class PendingUpdate {
    final TransferSyncWorker owner;
    public ContentValues values;
    public Uri uri;
    public long dueTime;
    public boolean isInsert;

    PendingUpdate(TransferSyncWorker worker) {
        owner = worker;
    }

    public int valueCount() {
        return values != null ? values.size() : 0;
    }
}
