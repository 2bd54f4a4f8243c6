package com.brivanix.transfer.provider;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Message;

import com.brivanix.transfer.api.DmTransferItem;
import com.brivanix.transfer.api.DmTransferManager.BatchUpdateData;
import com.brivanix.transfer.api.DmTransferManager.TransferListener;
import com.brivanix.transfer.api.DmTransferManager.TransferObserver;

import java.util.List;

/**
 * Runs transfer requests on the handler's thread, choosing the action by msg.what. Unknown codes
 * are ignored but still count as handled.
 */
class TransferMessageCallback implements Handler.Callback {

    TransferMessageCallback(TransferSyncWorker dispatcher) {
        this.dispatcher = dispatcher;
    }


    final TransferSyncWorker dispatcher;

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 1) {
            // Registration is idempotent: a listener already present is neither added twice nor
            // sent transferRegisterDone again.
            if (!dispatcher.listeners.contains((TransferListener) msg.obj)) {
                dispatcher.listeners.add((TransferListener) msg.obj);
                ((TransferListener) msg.obj).transferRegisterDone();
            }
        } else if (msg.what == 2) {
            dispatcher.listeners.remove((TransferListener) msg.obj);
        } else if (msg.what == 3) {
            dispatcher.registerObserver(msg.arg2, (TransferObserver) msg.obj);
        } else if (msg.what == 4) {
            dispatcher.unregisterObserver(msg.arg2, (TransferObserver) msg.obj);
        } else if (msg.what == 5) {
            dispatcher.removeObserversByTag(msg.arg1);
        } else if (msg.what == 6) {
            dispatcher.handleNewTask((DmTransferItem) msg.obj);
        } else if (msg.what == 7) {
            // Code 7 takes either a single item or a list of items. Anything that is not a
            // DmTransferItem is cast to List.
            if (msg.obj instanceof DmTransferItem) {
                dispatcher.handleActivated((DmTransferItem) msg.obj);
            } else
                dispatcher.activateTasks((List<DmTransferItem>) msg.obj);
        } else if (msg.what == 8) {
            dispatcher.deleteTasks((int[]) msg.obj);
        } else if (msg.what == 9) {
            // Code 9 takes either ContentValues, passed to updateTask together with arg1, or a
            // BatchUpdateData.
            if (msg.obj instanceof ContentValues) {
                dispatcher.updateTask(msg.arg1, (ContentValues) msg.obj);
            } else {
                BatchUpdateData data = (BatchUpdateData) msg.obj;
                dispatcher.applyBatchUpdate(data);
            }
        } else if (msg.what == 10) {
            dispatcher.notifyDownloadStart((DmTransferItem) msg.obj);
        } else if (msg.what == 11) {
            dispatcher.notifyDownloadEnd((DmTransferItem) msg.obj);
        } else if (msg.what == 100) {
            dispatcher.resetDownloadStatuses();
        }
        // This always returns true, so the Handler's own handleMessage never sees these messages.
        return true;
    }

}
