package com.brivanix.transfer.download;

import android.content.ContentValues;

/**
 * Runs on manager.handler. It writes values to the item's content URI, passing slow through to
 * enqueue unchanged as its slow flag (a write after 10 s).
 */
class UpdateRecordTask implements Runnable {
    final TransferEventHandler handler;
    private final ContentValues values;
    private final DownloadItem item;
    private final boolean slow;

    UpdateRecordTask(TransferEventHandler handler, ContentValues values, DownloadItem item, boolean slow) {
        this.handler = handler;
        this.values = values;
        this.item = item;
        this.slow = slow;
    }

    @Override
    public void run() {
        handler.manager.store.enqueue(values, item.getContentUri(), slow);
    }
}
