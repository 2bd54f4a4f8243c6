/*
 * Queues packets for peer sockets and hands them to at most two WriteThread workers, which share
 * queue, pendingAddresses and writerCount under lock. send and sendExcept turn a packet into one
 * WriteRequest per target address, and enqueue either parks it in the fake cache or queues it and
 * then starts or wakes a writer. pendingAddresses holds the addresses writers are serving right
 * now, so each address gets one write at a time. send drops packets until enable() has been
 * called.
 */
package com.brivanix.sdk.connection;

import com.brivanix.sdk.broadcast.DebugLog;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SocketWritePool {
    /**
     * Cap on buffered requests in the fake cache; the oldest is dropped to make room for a
     * seventeenth.
     */
    private static final int MAX_PENDING = 16;
    private List<WriteRequest> fakeCache;
    private String fakeCacheKey;
    private boolean fakeCacheActive;
    SocketManager peerProvider;
    List<WriteRequest> queue = new LinkedList<WriteRequest>();
    HashSet<String> pendingAddresses = new HashSet<String>();
    Object lock = new Object();
    int writerCount;
    List<Thread> threads = new LinkedList<Thread>();
    private boolean enabled;

    public SocketWritePool(SocketManager provider) {
        peerProvider = provider;
    }

    public void enable() {
        enabled = true;
    }

    private void enqueue(WriteRequest request) {
        synchronized (lock) {
            // While the fake cache is active, requests for its address are held back instead of
            // queued, so disableFakeCache can later send them to another address.
            if (fakeCacheActive && request.address.equals(fakeCacheKey)) {
                if (fakeCache.size() >= MAX_PENDING) {
                    DebugLog.logDebug("DmSocketWritePool", "fake cache full");
                    fakeCache.remove(0);
                }
                DebugLog.logDebug("DmSocketWritePool", "add to fake cache");
                fakeCache.add(request);
                return;
            }

            queue.add(request);
            WriteThread thread;
            DebugLog.logDebug("DmSocketWritePool", "do size " + pendingAddresses.size());
            // A writer starts only when fewer than two exist, every writer is busy with some
            // address, and this address is not one of them; e.g. one writer serving A and a
            // request for B starts a second writer, while a request for A only notifies, because A
            // must wait anyway.
            if (writerCount < 2 && pendingAddresses.size() == writerCount && !pendingAddresses.contains(request.address)) {
                thread = new WriteThread(this);
                writerCount++;
                threads.add(thread);
                thread.start();
            } else {
                lock.notify();
            }
        }
    }

    public void send(Packet p, String address) {
        if (!enabled) {
            return;
        }
        // A null address broadcasts, making one request for each socket the SocketManager lists.
        if (address != null) {
            WriteRequest wr = new WriteRequest();
            wr.packet = p;
            wr.address = address;
            enqueue(wr);
            return;
        }
        for (SocketConnection sc : peerProvider.getSockets()) {
            WriteRequest wr = new WriteRequest();
            wr.packet = p;
            wr.address = sc.getRemoteAddress();
            enqueue(wr);
        }
    }

    public void cancelAddress(String address) {
        synchronized (lock) {
            // Drops the address from the busy set and discards every queued request for it;
            // requests held in the fake cache are left alone.
            pendingAddresses.remove(address);
            Iterator<WriteRequest> it = queue.iterator();
            while (it.hasNext()) {
                WriteRequest req = it.next();
                if (req.address.equals(address)) {
                    it.remove();
                }
            }
        }
    }

    public void reset() {
        // A null address discards the fake cache instead of resending it.
        disableFakeCache(null);
        synchronized (lock) {
            pendingAddresses.clear();
            queue.clear();
        }
    }

    public void sendExcept(Packet p, String address) {
        Iterator<SocketConnection> sit = peerProvider.getSockets().iterator();
        while (sit.hasNext()) {
            SocketConnection sc = sit.next();
            if (!sc.getRemoteAddress().equals(address)) {
                WriteRequest wr = new WriteRequest();
                wr.packet = p;
                wr.address = sc.getRemoteAddress();
                enqueue(wr);
            }
        }
    }

    /**
     * Starts buffering requests for address, emptying any earlier buffer.
     */
    public synchronized void enableFakeCache(String address) {
        synchronized (lock) {
            fakeCacheKey = address;
            fakeCacheActive = true;
            if (fakeCache == null) {
                fakeCache = new LinkedList<WriteRequest>();
            } else {
                fakeCache.clear();
            }
        }

    }

    public synchronized void disableFakeCache(String address) {
        synchronized (lock) {
            // The flag is cleared before re-enqueueing so that enqueue puts the buffered requests
            // on the real queue instead of back into fakeCache, which is being iterated here.
            fakeCacheActive = false;
            fakeCacheKey = null;
            if (fakeCache != null) {
                if (address != null) {
                    Iterator<WriteRequest> it = fakeCache.iterator();
                    while (it.hasNext()) {
                        WriteRequest req = it.next();
                        // Each buffered request is retargeted to the new address and queued in the
                        // order it arrived.
                        req.address = address;
                        DebugLog.logDebug("DmSocketWritePool", "resend fake cache");
                        enqueue(req);
                    }
                }
                fakeCache.clear();
            }
        }
    }
}
