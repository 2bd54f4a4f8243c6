/*
 * Collects push messages read from one cid range. getIndex returns the per-device part of cid, so
 * 1200000345 gives 345. hasRoom stays true while fewer than BATCH_SIZE messages are held.
 */
package com.brivanix.transfer.provider;

import com.brivanix.transfer.api.DmPushMessage;

import java.util.ArrayList;
import java.util.List;

public class PushMessageBatch {
    public long cid;
    public List<DmPushMessage> messages;

    public PushMessageBatch() {
        messages = new ArrayList<DmPushMessage>();
    }

    public int getIndex() {
        return (int) (cid % 100000000L);
    }

    public boolean hasRoom() {
        return messages.size() < CidQueries.BATCH_SIZE;
    }
}
