/*
 * Describes one request for the task layer: an integer command code from the constants below, an
 * optional payload read through the typed accessors, and a retry counter.
 */
package com.brivanix.sdk.task;

import java.util.concurrent.atomic.AtomicInteger;

public class Command {
    public static final int COMMAND_START_GROUP = 0;
    public static final int COMMAND_LINK_WIFI = 1;
    public static final int COMMAND_LINK_WLAN = 2;
    public static final int COMMAND_P2P_START = 3;
    public static final int COMMAND_STOP = 4;
    public static final int COMMAND_RESTORE = 5;
    public static final int COMMAND_INIT = 6;
    public static final int COMMAND_LINK_P2P = 7;

    // optional
    public Object data;
    public int retryCount;

    public int cmd;
    static AtomicInteger idCounter = new AtomicInteger(1);
    /**
     * Each instance takes the next id from a shared atomic counter that starts at 1, so ids are
     * unique across threads.
     */
    public int id = idCounter.getAndAdd(1);

    public Command(int cmd) {
        this.cmd = cmd;
    }

    public WifiJoinData joinWifiData() {
        if (data instanceof WifiJoinData) {
            return (WifiJoinData) data;
        } else {
            return null;
        }
    }

    public int dataAsInt() {
        if (data instanceof Integer) {
            return (Integer)data;
        } else {
            return 0;
        }
    }

    /**
     * Identity is the id only, so two commands with the same code and payload are never equal.
     */
    @Override
    public boolean equals(Object o) {
        return (o instanceof Command) && (this.id == ((Command) o).id);
    }

    @Override
    public int hashCode() {
        return id;
    }
}
