/*
 * Pairs one transfer item with the observers registered for it. removeObserversWithTag drops every
 * observer whose tag equals the given value, removing through the iterator so the scan can
 * continue.
 */
package com.brivanix.transfer.provider;

import com.brivanix.transfer.api.DmTransferItem;
import com.brivanix.transfer.api.DmTransferManager.TransferObserver;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * A transfer item and the observers watching it.
 */
class ItemObservers {
    DmTransferItem item;

    LinkedList<TransferObserver> observers = new LinkedList<TransferObserver>();

    void removeObserversWithTag(int tag) {
        Iterator<TransferObserver> it = observers.iterator();
        while (it.hasNext()) {
            TransferObserver observer = it.next();
            if (observer.tag == tag) {
                it.remove();
            }
        }

    }
}
