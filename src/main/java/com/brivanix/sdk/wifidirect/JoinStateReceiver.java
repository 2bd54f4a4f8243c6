package com.brivanix.sdk.wifidirect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;

/**
 * Feeds P2P broadcasts to the join task: new peers are listed, a formed connection asks for its
 * info, and a lost one asks for the group info.
 */
class JoinStateReceiver extends BroadcastReceiver {
	final WifiDirectJoinTask owner;

	JoinStateReceiver(WifiDirectJoinTask owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
			owner.helper.requestPeers(owner);
		} else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
			NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
			if (networkInfo != null && networkInfo.isConnected()) {
				owner.helper.requestConnectionInfo(owner);
			} else {
				owner.helper.requestGroupInfo(owner);
			}
		}
	}
}
