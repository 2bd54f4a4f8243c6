/*
 * start registers the results receiver with the handler and posts the first scan, and the scanner
 * then reposts itself every SCAN_INTERVAL while started holds. Each results broadcast rebuilds the
 * list from WifiUtils.getScanResults, keeping only entries whose DmNetworkInfo reports
 * isDmNetwork. stop clears the flag, drops the pending scan and unregisters the receiver. Because
 * started guards both calls, a repeated start or stop does nothing.
 */
package com.brivanix.sdk.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.brivanix.sdk.api.DmNetworkInfo;
import com.brivanix.sdk.broadcast.WifiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans for Wi-Fi networks of this SDK while started, rescanning every few seconds, and reports
 * each sorted result list on the given looper.
 */
class WlanController {
    /**
     * In milliseconds: after the first scan, one scan follows every 5000 ms.
     */
    private static final long SCAN_INTERVAL = 5000;

    private final Context context;
    private final Handler handler;
    private final Listener listener;
    private boolean started;

    private final Runnable scanner = new Runnable() {
        @Override
        public void run() {
            // Checked on each run, so a run that starts after stop has cleared the flag does not
            // repost itself.
            if (started) {
                WifiUtils.startScan();
                handler.postDelayed(this, SCAN_INTERVAL);
            }
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            List<DmNetworkInfo> networks = new ArrayList<>();
            List<ScanResult> results = WifiUtils.getScanResults();
            // A null result list is still reported, as an empty list.
            if (results != null) {
                for (ScanResult r : results) {
                    DmNetworkInfo info = new DmNetworkInfo(r);
                    if (info.isDmNetwork()) {
                        networks.add(info);
                    }
                }
            }
            DmNetworkInfo.sortNetworkByName(networks);
            listener.onNetworksFound(networks);
        }
    };

    WlanController(Context context, Looper looper, Listener listener) {
        this.context = context;
        this.handler = new Handler(looper);
        this.listener = listener;
    }

    synchronized void start(int mode) {
        if (!started) {
            started = true;
            // Passing the handler makes onReceive run on the given looper, the same thread the
            // scanner runs on.
            context.registerReceiver(receiver,
                    new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION), null, handler);
            handler.post(scanner);
        }
    }

    synchronized void stop() {
        if (started) {
            started = false;
            handler.removeCallbacks(scanner);
            context.unregisterReceiver(receiver);
        }
    }

    // Results are not kept between scans, so entering IDLE or a new command has nothing to drop.
    void reset() {
    }

    void resume() {
    }

    interface Listener {
        void onNetworksFound(List<DmNetworkInfo> networks);

        void onNoDhcpRequest();
    }
}
