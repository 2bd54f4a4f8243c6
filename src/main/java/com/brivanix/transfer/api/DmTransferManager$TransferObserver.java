package com.brivanix.transfer.api;

/**
 * Stored per task id after DmTransferManager narrows that id to int.
 */
public abstract class DmTransferManager$TransferObserver {

        public abstract void onChanged(long id, DmTransferItem item);

        public int tag;

    }
