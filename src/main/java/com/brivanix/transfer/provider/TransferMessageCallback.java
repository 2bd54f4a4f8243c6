/*
 * Routes each Handler message to the TransferSyncWorker passed in, picking the branch by msg.what
 * and casting msg.obj to the type that branch expects. Adding and removing listeners change the
 * worker's listeners list directly here. Observer, task, update and download-thread codes are
 * handed to worker methods, with the int arguments taken from arg1 or arg2 depending on the code.
 * The method runs on the thread of the Handler's looper, so every message is applied there in the
 * order it was queued.
 */
package com.brivanix.transfer.provider;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Message;

import com.brivanix.transfer.api.DmTransferItem;
import com.brivanix.transfer.api.DmTransferManager.BatchUpdateData;
import com.brivanix.transfer.api.DmTransferManager.TransferListener;
import com.brivanix.transfer.api.DmTransferManager.TransferObserver;

import java.util.List;

class TransferMessageCallback implements Handler.Callback {

    TransferMessageCallback(TransferSyncWorker dispatcher) {
        this.dispatcher = dispatcher;
    }


    final TransferSyncWorker dispatcher;

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == TransferSyncWorker.MSG_ADD_LISTENER) {
            // The contains check stops a listener from being added twice, so a repeated add
            // neither duplicates it in the list nor calls transferRegisterDone a second time.
            if (!dispatcher.listeners.contains(msg.obj)) {
                dispatcher.listeners.add((TransferListener) msg.obj);
                ((TransferListener) msg.obj).transferRegisterDone();
            }
        } else if (msg.what == TransferSyncWorker.MSG_REMOVE_LISTENER) {
            dispatcher.listeners.remove(msg.obj);
        } else if (msg.what == TransferSyncWorker.MSG_REGISTER) {
            // Observer register and unregister read their int from arg2, while MSG_RESET_ALL and
            // the ContentValues update read arg1, so senders must fill the matching field.
            dispatcher.registerObserver(msg.arg2, (TransferObserver) msg.obj);
        } else if (msg.what == TransferSyncWorker.MSG_UNREGISTER) {
            dispatcher.unregisterObserver(msg.arg2, (TransferObserver) msg.obj);
        } else if (msg.what == TransferSyncWorker.MSG_RESET_ALL) {
            dispatcher.removeObserversByTag(msg.arg1);
        } else if (msg.what == TransferSyncWorker.MSG_ADD_TASK) {
            dispatcher.handleNewTask((DmTransferItem) msg.obj);
        } else if (msg.what == TransferSyncWorker.MSG_ACTIVATE_TASKS) {
            // A single item goes to handleActivated; any other obj is cast to a list of items, so
            // obj must be a DmTransferItem or a List<DmTransferItem> or the cast fails.
            if (msg.obj instanceof DmTransferItem) {
                dispatcher.handleActivated((DmTransferItem) msg.obj);
            } else
                dispatcher.activateTasks((List<DmTransferItem>) msg.obj);
        } else if (msg.what == TransferSyncWorker.MSG_DELETE_TASKS) {
            dispatcher.deleteTasks((int[]) msg.obj);
        } else if (msg.what == TransferSyncWorker.MSG_UPDATE_TASK) {
            // Code 9 takes either ContentValues, passed to updateTask together with arg1, or a
            // BatchUpdateData.
            if (msg.obj instanceof ContentValues) {
                dispatcher.updateTask(msg.arg1, (ContentValues) msg.obj);
            } else {
                dispatcher.applyBatchUpdate((BatchUpdateData) msg.obj);
            }
        } else if (msg.what == TransferSyncWorker.MSG_DOWNLOAD_THREAD_START) {
            dispatcher.notifyDownloadStart((DmTransferItem) msg.obj);
        } else if (msg.what == TransferSyncWorker.MSG_DOWNLOAD_THREAD_END) {
            dispatcher.notifyDownloadEnd((DmTransferItem) msg.obj);
        } else if (msg.what == TransferSyncWorker.MSG_START) {
            dispatcher.resetDownloadStatuses();
        }
        // Returning true marks the message as consumed even when no branch matched, so the
        // Handler's own handleMessage is never called for it.
        return true;
    }

}
