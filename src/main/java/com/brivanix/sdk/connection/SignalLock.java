/*
 * Flag that one thread sets with signal() and others block on in awaitSignal(), all synchronized
 * on monitor; the flag is never cleared here, and result and commandId are carried along for
 * callers to read.
 */
package com.brivanix.sdk.connection;

public class SignalLock {
    public Object monitor = new Object();
    public volatile boolean signaled;
    public boolean result;
    public int commandId;

    public void signal() {
        synchronized (monitor) {
            signaled = true;
            monitor.notifyAll();
        }
    }

    /**
     * Wakes waiters without setting the flag, so their awaitSignal() returns false.
     */
    public void wakeAll() {
        synchronized (monitor) {
            monitor.notifyAll();
        }
    }

    /**
     * Returns true at once if already signaled; otherwise waits once and reports the flag, so a
     * wakeAll() or an interrupt before signal() yields false.
     */
    public boolean awaitSignal() {
        boolean sig = false;
        synchronized (monitor) {
            if (signaled) {
                sig = true;
            } else {
                try {
                    monitor.wait();
                } catch (InterruptedException e) {
                }
                sig = signaled;
            }
        }
        return sig;
    }
}
