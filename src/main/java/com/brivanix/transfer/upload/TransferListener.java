package com.brivanix.transfer.upload;

/**
 * notifyChange reports bytes transferred and status for one record id.
 */
public interface TransferListener {

    Object findItem(ItemLocation location);

    void notifyChange(int recordId, long transferred, int status, Object data);

    long idOf(Object upload);

}
