/*
 * Handles the result of setting a Wi-Fi Direct channel for WifiDirectStartTask by posting to its
 * queue. Success posts create group (3). Failure advances channelIndex and posts set channel (7)
 * again, or posts create group once channelIndex has passed the end of the channel list.
 */
package com.brivanix.sdk.wifidirect;

import android.net.wifi.p2p.WifiP2pManager;

import com.brivanix.sdk.api.DmZapyaSDK;
import com.brivanix.sdk.broadcast.DebugLog;

class ChannelListener implements WifiP2pManager.ActionListener{
	final WifiDirectStartTask owner;
	
	ChannelListener(WifiDirectStartTask owner){
		this.owner = owner;
	}

	@Override
	public void onFailure(int reason) {
		if(DmZapyaSDK.debugMode){
			DebugLog.logDebug("WifiDirectStartTask", " set channel onFailure :" + this.owner.channelIndex);
		}
		if(this.owner.channelIndex >= this.owner.channels.length){
			// create the group
			this.owner.queue.enqueueWhat(3);
		}else{
			// try the next channel
			this.owner.channelIndex++;
			this.owner.queue.enqueueWhat(7);
		}
	}

	@Override
	public void onSuccess() {
		this.owner.queue.enqueueWhat(3);
	}
}
