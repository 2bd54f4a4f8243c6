/*
 * Listens for hotspot state broadcasts for one StartHotspotTask and writes into that task's
 * package-private fields. A failure with error code 0 while 5 GHz is requested sets fiveGhzFailed
 * and unregisters this receiver. An enabled state wakes the manual-mode signal if there is one.
 */
package com.brivanix.sdk.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brivanix.sdk.api.DmZapyaSDK;
import com.brivanix.sdk.broadcast.WifiUtils;

class ApStateReceiver extends BroadcastReceiver
{
	final StartHotspotTask owner;

	ApStateReceiver(StartHotspotTask owner)
	{
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// A broadcast without the state extra counts as a failure.
		int state = intent.getIntExtra("wifi_state", WifiUtils.apStateFailed);
		if (state == WifiUtils.apStateFailed)
		{
			if (intent.getIntExtra("wifi_ap_error_code", -1) == 0 && owner.use5G)
			{
				owner.fiveGhzFailed = true;
				DmZapyaSDK.getContext().unregisterReceiver(this);
			}
		}
		else if (state == WifiUtils.apStateEnabled) {
			if (owner.manualSignal != null) {
				owner.manualSignal.wakeAll();
			}
		}
	}
}
