package com.brivanix.transfer.download;

import android.content.ContentValues;
import android.net.Uri;

/**
 * Posted from insertUri. It hands values and uri unchanged to enqueueInsert on manager.handler's thread.
 */
class AddRecordTask implements Runnable {
    final TransferEventHandler handler;
    private final ContentValues values;
    private final Uri uri;

    AddRecordTask(TransferEventHandler handler, ContentValues values, Uri uri) {
        this.handler = handler;
        this.values = values;
        this.uri = uri;
    }

    @Override
    public void run() {
        handler.manager.store.enqueueInsert(values, uri);
    }
}
