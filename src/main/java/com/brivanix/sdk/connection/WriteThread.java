/*
 * Worker loop for SocketWritePool: under pool.lock it takes the oldest queued request whose
 * address no other writer is serving, then writes it outside the lock through the socket found for
 * that address. Idle time is summed across wakeups, so a writer beyond the first retires after
 * NOTIFY_INTERVAL without work.
 */
package com.brivanix.sdk.connection;

import android.os.SystemClock;

import com.brivanix.sdk.broadcast.DebugLog;

import java.util.Iterator;

class WriteThread extends Thread {

    final SocketWritePool pool;
    private boolean running;

    public WriteThread(SocketWritePool writerPool) {
        super("W-T");
        pool = writerPool;
    }

    @Override
    public void interrupt() {
        running = false;
        super.interrupt();
    }

    @Override
    public void run() {
        WriteRequest req = null;
        long notifyTimeDelta = 0;
        final long NOTIFY_INTERVAL = 30000L;
        while (running) {
            synchronized (pool.lock) {
                // The previous request's write is finished, so its address is released before the
                // next pick.
                if (req != null) {
                    pool.pendingAddresses.remove(req.address);
                }
                req = null;
                Iterator<WriteRequest> it = pool.queue.iterator();
                while (it.hasNext()) {
                    WriteRequest tmp = it.next();
                    // Skipping busy addresses keeps one write per address in flight and keeps each
                    // address's requests in queue order.
                    if (!pool.pendingAddresses.contains(tmp.address)) {
                        req = tmp;
                        it.remove();
                        pool.pendingAddresses.add(req.address);
                        break;
                    }
                }
                if (req == null) {
                    long waitStart = SystemClock.elapsedRealtime();
                    // Remaining idle budget; e.g. woken at 12 s with nothing eligible, the next
                    // wait is 18 s.
                    long waitMillis = NOTIFY_INTERVAL - notifyTimeDelta;
                    try {
                        // an idle writer exits after the interval unless it is the last one
                        if (waitMillis <= 0) {
                            if (pool.writerCount > 1) {
                                pool.writerCount--;
                                pool.threads.remove(this);
                                break;
                            }
                            // The last writer stays alive and waits a full interval again.
                            waitMillis = NOTIFY_INTERVAL;
                        }
                        pool.lock.wait(waitMillis);
                    } catch (InterruptedException e) {
                    }

                    notifyTimeDelta += SystemClock.elapsedRealtime() - waitStart;
                } else {
                    notifyTimeDelta = 0;
                }
            }
            // The write is skipped if the thread was interrupted meanwhile, and a request whose
            // socket is gone is dropped.
            if (req != null && running) {
                SocketConnection sc = pool.peerProvider.findSocket(req.address);
                if (sc != null) {
                    DebugLog.logDebug("DmSocketWritePool", "send packet to " + req.address);
                    sc.handlePacket(req.packet);
                }
            }
        }
    }

    @Override
    public void start() {
        // running is set before the thread starts, otherwise run() would leave its loop at once;
        // interrupt() clears it to stop the loop.
        running = true;
        super.start();
    }
}
