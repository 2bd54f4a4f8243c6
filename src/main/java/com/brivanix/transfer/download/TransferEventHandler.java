/*
 * Implements TransferListener by moving most callbacks onto manager.handler as small Runnable
 * tasks, so store writes and dispatches happen on that handler's thread. updateTask, and the first
 * part of updateTaskStatus, instead call the store directly on the calling thread.
 */
package com.brivanix.transfer.download;

import android.content.ContentValues;
import android.net.Uri;
import com.brivanix.transfer.io.ControlMessage;

class TransferEventHandler implements TransferListener {
    final DownloadManager manager;

    TransferEventHandler(DownloadManager manager) {
        this.manager = manager;
    }

    @Override
    public void insertUri(Uri uri, final ContentValues values) {
        manager.handler.post(new AddRecordTask(this, values, uri));
    }

    @Override
    public void updateTask(DownloadItem item) {
        manager.store.startDownloadThread(item);
    }

    @Override
    public void updateTaskStatus(DownloadItem item, int what, ContentValues values) {
        manager.store.endDownloadThread(item);
        // A null values means the item is removed: its provider row, store task and file are
        // deleted here, then the removal is dispatched. Otherwise the values are written and the
        // item is dispatched later on the handler.
        if (values == null) {
            manager.context.getContentResolver().delete(item.getContentUri(), null, null);
            manager.store.deleteTask(item._id);
            item.deleteFile();

            manager.handler.post(new NotifyRemovedTask(this, what, item));
        } else {
            manager.handler.post(new UpdateAndNotifyTask(this, values, item, what));
        }

    }

    @Override
    public void updateFileUri(Uri uri, ContentValues values) {
        manager.handler.post(new UpdateFileRecordTask(this, values, uri));
    }

    @Override
    public void sendMessage(ControlMessage msg, String userId) {
        manager.handler.post(new SendMessageTask(this, msg, userId));
    }

    @Override
    public void updateTaskValues(DownloadItem item, ContentValues values, boolean slow) {
        manager.handler.post(new UpdateRecordTask(this, values, item, slow));
    }

    @Override
    public void notifyTask(ThumbItem item, boolean done) {
        // A finished thumbnail sends 0 and an unfinished one sends 1 as the second argument of
        // message 100.
        if (done) {
            manager.postMessage(100, 0, item);
        } else {
            manager.postMessage(100, 1, item);
        }
    }
}
