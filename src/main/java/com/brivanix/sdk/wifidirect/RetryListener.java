/*
 * After removeGroup, posts set channel (7) in either case: one second later on success, 300 ms
 * later on failure.
 */
package com.brivanix.sdk.wifidirect;

import android.net.wifi.p2p.WifiP2pManager;

class RetryListener implements WifiP2pManager.ActionListener{
	final WifiDirectStartTask owner;
	RetryListener(WifiDirectStartTask owner){
		this.owner = owner;
	}

	@Override
	public void onFailure(int reason) {
		this.owner.queue.enqueueDelayed(7,300);	
	}

	@Override
	public void onSuccess() {
		this.owner.queue.enqueueDelayed(7, 1000);
	}

}
