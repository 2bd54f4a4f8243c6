package com.brivanix.transfer.download;

import android.content.ContentValues;
import android.net.Uri;

class UpdateFileRecordTask implements Runnable {
    final TransferEventHandler handler;
    private final ContentValues values;
    private final Uri uri;

    UpdateFileRecordTask(TransferEventHandler handler, ContentValues values, Uri uri) {
        this.handler = handler;
        this.values = values;
        this.uri = uri;
    }

    @Override
    public void run() {
        // It calls enqueueUpdate, not enqueueInsert, on the uri given to updateFileUri; AddRecordTask uses
        // enqueueInsert.
        handler.manager.store.enqueueUpdate(values, uri);
    }
}
