/*
 * Updates WifiDirect's copy of the local P2P device from this-device-changed broadcasts, and
 * pushes the requested name back whenever the system reports a different one.
 */
package com.brivanix.sdk.wifidirect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pManager;
import android.text.TextUtils;

import com.brivanix.sdk.api.DmZapyaSDK;
import com.brivanix.sdk.broadcast.DebugLog;

class ThisDeviceReceiver extends BroadcastReceiver {
	final WifiDirect owner;


	ThisDeviceReceiver(WifiDirect owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
			owner.device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
			if (owner.device != null) {
				if (DmZapyaSDK.debugMode) {
					DebugLog.logDebug("DmWifiDirect", "p2p name " + owner.device.deviceName);
				}
				// Only the first reported name is kept, so later renames never overwrite what
				// stop() restores.
				if (owner.originalName == null) {
					owner.originalName = owner.device.deviceName;
				}
				// A null deviceName never matches, but applyDeviceName ignores null, so nothing is
				// sent.
				if (!TextUtils.equals(owner.deviceName, owner.device.deviceName)) {
					owner.applyDeviceName(owner.deviceName);
				}
			}
		}
	}

}
