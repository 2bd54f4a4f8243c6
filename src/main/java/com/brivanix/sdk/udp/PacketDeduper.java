/*
 * Remembers each sender address plus sequence number for 10 seconds, so a retransmitted packet is
 * handled only once. It keeps at most 512 keys and drops the oldest inserted first.
 */
package com.brivanix.sdk.udp;

import android.os.SystemClock;

import java.util.LinkedHashMap;
import java.util.Map;

class PacketDeduper extends LinkedHashMap<String, Long> {

    private static final long ALIVE_TIME = 10000;
    private static final int MAX_ENTRY = 512;
    final WlanManager wlanManager;

    public PacketDeduper(WlanManager service) {
        super(64, 0.75f, false);
        this.wlanManager = service;
    }

    public synchronized boolean isNewPacket(String ip, long seq) {
        String key = ip + seq;
        Long value = get(key);
        if (value != null) {
            if (SystemClock.elapsedRealtime() < value) {
                return false;
            }
            remove(key);
        }
        // An absent or expired key starts a new 10 s window: a packet first seen at t=5000 ms is
        // rejected as a repeat until t=15000.
        put(key, SystemClock.elapsedRealtime() + ALIVE_TIME);
        return true;
    }

    @Override
    public synchronized void clear() {
        super.clear();
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
        return size() > MAX_ENTRY;
    }
}
