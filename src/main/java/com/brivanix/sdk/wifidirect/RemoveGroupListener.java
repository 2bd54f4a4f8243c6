/*
 * Handles the join task's remove-group result. Success schedules discovery (code 7) after 1 s and
 * failure queues it at once, so discovery follows either way.
 */
package com.brivanix.sdk.wifidirect;

import android.net.wifi.p2p.WifiP2pManager.ActionListener;

class RemoveGroupListener implements ActionListener {
	final WifiDirectJoinTask owner;

	RemoveGroupListener(WifiDirectJoinTask owner) {
		this.owner = owner;
	}

	@Override
	public void onFailure(int reason) {
		owner.queue.enqueueWhat(7);
	}

	@Override
	public void onSuccess() {
		owner.queue.enqueueDelayed(7, 1000);
	}

}
