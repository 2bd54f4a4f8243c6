/*
 * Turns system broadcasts into messages on the WlanManager's handler, so socket work happens on
 * that handler's looper. Wi-Fi becoming the active network schedules socket creation (1) after 3
 * s, any other connectivity state posts teardown (2) at once, and screen-on posts 103.
 */
package com.brivanix.sdk.udp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class ConnectivityReceiver extends BroadcastReceiver {
    final WlanManager service;

    ConnectivityReceiver(WlanManager service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            // Failures while querying the network or posting are swallowed, so no exception leaves
            // onReceive.
            try {
                NetworkInfo netInfo = this.service.connectivityManager
                        .getActiveNetworkInfo();
                if ((netInfo != null)
                        && (netInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
                    // Both pending socket messages are cleared first, so only the latest event
                    // counts; several Wi-Fi events within 3 s collapse into one creation.
                    this.service.handler.removeMessages(1);
                    this.service.handler.removeMessages(2);
                    this.service.handler.sendEmptyMessageDelayed(
                            1, 3000);
                } else {
                    this.service.handler.removeMessages(1);
                    this.service.handler.removeMessages(2);
                    this.service.handler
                            .sendEmptyMessage(2);
                }
            } catch (Exception ignore) {
            }
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            this.service.handler.removeMessages(103);
            this.service.handler.sendEmptyMessage(103);
        }
    }

}
