package com.brivanix.transfer.upload;

/**
 * notifyChange reports, for the record found by findItem, a change (0), completion (1) or a
 * broken transfer (2) with the bytes sent and the current file's sequence number.
 */
public interface TransferListener {

    Object findItem(HttpConnection connection);

    void notifyChange(int changeOrComplete, long currentBytes, int crewCount, Object record);

    long idOf(Object upload);

}
