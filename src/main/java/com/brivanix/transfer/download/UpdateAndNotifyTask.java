/*
 * Posted by updateTaskStatus when values is non-null, it records the new values and then reports
 * the item.
 */
package com.brivanix.transfer.download;

import android.content.ContentValues;

class UpdateAndNotifyTask implements Runnable {
    final TransferEventHandler handler;
    private final ContentValues values;
    private final DownloadItem item;
    private final int what;

    UpdateAndNotifyTask(TransferEventHandler handler, ContentValues values, DownloadItem item, int what) {
        this.handler = handler;
        this.values = values;
        this.item = item;
        this.what = what;
    }

    @Override
    public void run() {
        // The update is queued first, so dispatchItem runs only after enqueueUpdate has returned.
        handler.manager.store.enqueueUpdate(values, item.getContentUri());
        handler.manager.dispatchItem(what, item);
    }
}
