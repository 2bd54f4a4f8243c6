/*
 * Watches Wi-Fi state through a dynamically registered BroadcastReceiver and reports loss events
 * to a WifiStateListener. register listens for P2P connection changes when given a WifiDirect, and
 * otherwise for hotspot state changes. A P2P disconnect triggers a group info request, and
 * P2pGroupListener reports a null answer as a dismissal. register and unregister are synchronized
 * and replace or clear the single receiver, so a second register leaves only the new receiver
 * registered.
 */
package com.brivanix.sdk.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;

import com.brivanix.sdk.api.DmZapyaSDK;
import com.brivanix.sdk.broadcast.DebugLog;
import com.brivanix.sdk.broadcast.WifiUtils;
import com.brivanix.sdk.wifidirect.WifiDirect;

public class WifiStateMonitor {

    private Context context;
    WifiStateListener listener;
    WifiDirect wifiDirect;
    private BroadcastReceiver receiver;
    WifiP2pManager.GroupInfoListener groupListener;

    public WifiStateMonitor(Context context, WifiStateListener stateListener) {
        this.listener = stateListener;
        this.context = context;
        if(DmZapyaSDK.hasSupportP2p) {
            // groupListener is only created when the SDK reports P2P support.
            this.groupListener = new P2pGroupListener(this);
        }

    }

    public synchronized void unregister() {
        if(this.receiver != null) {
            this.context.unregisterReceiver(this.receiver);
            this.receiver = null;
        }
        // Clearing wifiDirect makes a broadcast still being handled skip the group request.
        this.wifiDirect = null;
    }

    public synchronized void register(WifiDirect wifiDirect) {
        this.wifiDirect = wifiDirect;
        if(this.receiver != null) {
            this.context.unregisterReceiver(this.receiver);
        }

        this.receiver = new WifiStateReceiver(this);
        IntentFilter filter = new IntentFilter();
        if(this.wifiDirect != null) {
            filter.addAction("android.net.wifi.p2p.CONNECTION_STATE_CHANGE");
        } else {
            filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        }

        this.context.registerReceiver(this.receiver, filter);
    }

    static class WifiStateReceiver extends BroadcastReceiver {

        final WifiStateMonitor monitor;

        WifiStateReceiver(WifiStateMonitor monitor) {
            this.monitor = monitor;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int apState;
            if("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
                // A missing extra defaults to the disabled state, which triggers nothing. Only the
                // failed or disabling states notify the listener.
                apState = intent.getIntExtra("wifi_state", WifiUtils.apStateDisabled);
                if(apState == WifiUtils.apStateFailed || apState == WifiUtils.apStateDisabling) {
                    DebugLog.logDebug("DmWifiMonitor", "ap state changed " + apState);
                    this.monitor.listener.onApStateChanged();
                }
            } else if("android.net.wifi.p2p.CONNECTION_STATE_CHANGE".equals(action)) {
                NetworkInfo networkInfo = intent.getParcelableExtra("networkInfo");
                // Only disconnects are followed up, and the group query then decides whether the
                // group is really gone.
                if(!networkInfo.isConnected()) {
                    WifiDirect wifiDirect = this.monitor.wifiDirect;
                    if(wifiDirect != null) {
                        wifiDirect.requestGroupInfo(this.monitor.groupListener);
                    }
                }
            }

        }
    }

    public interface WifiStateListener {

        void onApStateChanged();

        void onP2pGroupDismissed();
    }

}
