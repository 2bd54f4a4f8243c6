/*
 * Any other action, a missing EXTRA_NETWORK_INFO and a disconnect are all ignored. The owner is
 * passed as the listener, so it gets the info back from its helper.
 */
package com.brivanix.sdk.wifidirect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;

/**
 * Tells the start task when its group is connected, by asking for the connection info.
 */
class P2pConnectionReceiver extends BroadcastReceiver {
	final WifiDirectStartTask owner;

	P2pConnectionReceiver(WifiDirectStartTask owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(intent.getAction())) {
			NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
			// Unlike JoinStateReceiver, a lost connection triggers no group info request here.
			if (networkInfo != null && networkInfo.isConnected()) {
				owner.helper.requestConnectionInfo(owner);
			}
		}
	}
}
