/*
 * Handles the initial cancelConnect for WifiDirectStartTask. Success posts set channel (7) after
 * one second; failure posts remove group (2), whose RetryListener then also leads to set channel.
 */
package com.brivanix.sdk.wifidirect;

import android.net.wifi.p2p.WifiP2pManager;

class FirstStageListener implements WifiP2pManager.ActionListener{
	final WifiDirectStartTask owner;
	FirstStageListener(WifiDirectStartTask owner){
		this.owner = owner;
	}

	@Override
	public void onFailure(int reason) {
		// remove the group
		this.owner.queue.enqueueWhat(2);
	}

	@Override
	public void onSuccess() {
		// set the p2p channel
		this.owner.queue.enqueueDelayed(7, 1000);
	}
}
