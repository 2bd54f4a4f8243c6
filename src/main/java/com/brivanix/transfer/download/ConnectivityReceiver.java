/*
 * Turns system broadcasts into manager messages. A connectivity change with an active network
 * posts code 7 with a 3000L delay, and a media mount sends code 4 at once. Other actions do
 * nothing.
 */
package com.brivanix.transfer.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class ConnectivityReceiver extends BroadcastReceiver {
    final DownloadManager manager;

    ConnectivityReceiver(DownloadManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            try {
                NetworkInfo ni = manager.connectivityManager.getActiveNetworkInfo();
                // getActiveNetworkInfo returns null when no network is active, so losing the
                // connection posts nothing.
                if (ni != null) {
                    manager.sendDelayed(7, 0, 0, null, 3000L);
                }
            } catch (Exception e) {
                // network state could not be read; ignore this broadcast
            }
        } else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            manager.sendMessage(4, 0, 0, null, false);
        }

    }
}
