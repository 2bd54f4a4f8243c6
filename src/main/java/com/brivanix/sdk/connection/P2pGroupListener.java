/*
 * Handles the P2P group query that WifiStateMonitor issues after a disconnect. A null group is
 * reported to the monitor's listener as a dismissal, and a non-null group is ignored.
 */
package com.brivanix.sdk.connection;

import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;

import com.brivanix.sdk.broadcast.DebugLog;

class P2pGroupListener implements WifiP2pManager.GroupInfoListener {

    final WifiStateMonitor monitor;

    P2pGroupListener(WifiStateMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onGroupInfoAvailable(WifiP2pGroup group) {
        if(group == null) {
            DebugLog.logDebug("DmWifiMonitor", "p2p group dismiss ");
            this.monitor.listener.onP2pGroupDismissed();
        }

    }
}
