/*
 * Tracks whether the device should be kept awake and applies that to a swappable DmWakeLock, a
 * WakeLockImpl unless a caller supplies its own. held records that wish so a replacement lock
 * takes on the current state. All methods synchronize on the holder.
 */
package com.brivanix.sdk.connection;

import com.brivanix.sdk.api.DmWakeLock;
import com.brivanix.sdk.api.DmZapyaSDK;

public class WakeLockHolder {
    boolean held;
    DmWakeLock wakeLock;

    WakeLockHolder() {
        wakeLock = new WakeLockImpl(this, DmZapyaSDK.getContext());
    }

    public synchronized void acquire() {
        held = true;
        if (wakeLock != null) {
            wakeLock.lock();
        }
    }

    public synchronized void setWakeLock(DmWakeLock wl) {
        // Null restores the built-in WakeLockImpl and keeps one already installed; a supplied lock
        // replaces the old one after the old one is unlocked.
        if (wl == null) {
            if (wakeLock == null || !(wakeLock instanceof WakeLockImpl)) {
                if (wakeLock != null) {
                    wakeLock.unlock();
                }
                wakeLock = new WakeLockImpl(this, DmZapyaSDK.getContext());
            }
        } else {
            if (wakeLock != null) {
                wakeLock.unlock();
            }
            wakeLock = wl;
        }
        if (held) {
            wakeLock.lock();
        } else {
            wakeLock.unlock();
        }
    }

    public synchronized void release() {
        held = false;
        if (wakeLock != null) {
            wakeLock.unlock();
        }
    }

}
