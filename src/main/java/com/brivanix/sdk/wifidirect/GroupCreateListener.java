/*
 * Handles the createGroup result for WifiDirectStartTask. On failure, while channels remain, it
 * advances channelIndex and posts set channel (7). Once all channels are used, it logs the reason
 * and posts cancel (0) with ERROR_P2P_CREATE_FAILED. Success posts nothing, and the task continues
 * from messages 5 and 6 sent by its info callbacks.
 */
package com.brivanix.sdk.wifidirect;

import android.net.wifi.p2p.WifiP2pManager;

import com.brivanix.sdk.api.DmErrorCode;
import com.brivanix.sdk.api.DmZapyaSDK;
import com.brivanix.sdk.broadcast.DebugLog;

class GroupCreateListener implements WifiP2pManager.ActionListener{
	final WifiDirectStartTask owner;
	GroupCreateListener(WifiDirectStartTask owner){
		this.owner = owner;
	}

	@Override
	public void	onFailure(int reason){
		if(this.owner.channelIndex >= this.owner.channels.length){
			// Reason 0 is logged as error and 1 as unsupported; any other value is logged as busy.
			DebugLog.logError("WifiDirectStartTask", "conn faild:reason_code:" + reason + ",reason msg: " + (reason == 0 ? "error" : (reason == 1 ? "p2p_unSupported" : "p2p_busy")));
			// cancel the task
			this.owner.queue.enqueueWhatArg(0, DmErrorCode.ERROR_P2P_CREATE_FAILED);
		}else{
			if(DmZapyaSDK.debugMode){
				DebugLog.logDebug("WifiDirectStartTask", " createGroup onFailure on :" + this.owner.channelIndex + " error = " + reason);
			}
			// try the next channel
			this.owner.channelIndex++;
			this.owner.queue.enqueueWhat(7);	
		}
	};

	@Override
    public void onSuccess() {
		   //do nothing
    };
	
	

}
