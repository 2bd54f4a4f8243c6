package com.brivanix.transfer.api;

import android.content.ContentValues;

import java.util.List;

/**
 * Added and removed through DmTransferManager, which hands the listener to its TransferSyncWorker.
 */
public interface DmTransferManager$TransferListener {
        public void transferNewTask(DmTransferItem item);

        public void transferTaskUpdate(int id, ContentValues values);

        public void transferTasksUpdate(DmTransferManager$BatchUpdateData data);

        public void transferTaskDeleted(int[] ids);

        public void transferRegisterDone();

        public void downloadThreadStart(DmTransferItem item);

        public void downloadThreadEnd(DmTransferItem item);

        public void transferTaskActivated(DmTransferItem item);

        public void transferTasksActivated(List<DmTransferItem> items);

    }
