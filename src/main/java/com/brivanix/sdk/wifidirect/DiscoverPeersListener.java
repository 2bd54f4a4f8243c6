/*
 * Handles the join task's cancel-connect result for code 1: success schedules discovery (code 7)
 * after 1 s, and failure asks for group removal (code 2).
 */
package com.brivanix.sdk.wifidirect;

import android.net.wifi.p2p.WifiP2pManager.ActionListener;

class DiscoverPeersListener implements ActionListener {
	final WifiDirectJoinTask owner;

	DiscoverPeersListener(WifiDirectJoinTask owner) {
		this.owner = owner;
	}

	@Override
	public void onFailure(int reason) {
		owner.queue.enqueueWhat(2);
	}

	@Override
	public void onSuccess() {
		owner.queue.enqueueDelayed(7, 1000);
	}

}
