/*
 * Shutdown hook for DmConnectionManager. getWaitMillis marks it disconnected, pauses all sockets
 * and, if users remain, sends its own profile and returns 1000, otherwise 0. onStop unregisters
 * Wi-Fi monitoring, stops heartbeats and shuts the manager down.
 */
package com.brivanix.sdk.connection;

import com.brivanix.sdk.task.PreStopCallback;

class SessionTimeoutCallback implements PreStopCallback {

    final DmConnectionManager owner;

    SessionTimeoutCallback(DmConnectionManager manager) {
        this.owner = manager;
    }

    @Override
    public int getWaitMillis() {
        this.owner.isConnected = false;
        this.owner.socketManager.pauseAll();
        if(this.owner.userManager.getUserCount() > 0) {
            this.owner.sendSelfProfile();
            return 1000;
        } else {
            return 0;
        }
    }

    @Override
    public void onStop() {
        this.owner.wifiStateMonitor.unregister();
        this.owner.heartbeatManager.stop();
        this.owner.shutdown();
    }

}
