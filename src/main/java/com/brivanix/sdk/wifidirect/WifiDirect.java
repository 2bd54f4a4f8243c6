/*
 * Owns a WifiP2pHelper and tracks whether Wi-Fi Direct is started. start() registers
 * ThisDeviceReceiver, which records the first reported name and re-applies deviceName whenever
 * they differ. stop() stops discovery, cancels any connect, removes the group, unregisters the
 * receiver and restores the original name. Most other methods forward straight to the helper.
 */
package com.brivanix.sdk.wifidirect;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.ConnectionInfoListener;
import android.net.wifi.p2p.WifiP2pManager.GroupInfoListener;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.os.Looper;

import com.brivanix.sdk.api.DmZapyaSDK;

public class WifiDirect {
	private WifiP2pHelper helper;
	/**
	 * Set only by start() when the helper is ready, and required by applyDeviceName and
	 * discoverPeers.
	 */
	private boolean enabled;
	private BroadcastReceiver receiver = new ThisDeviceReceiver(this);
	String originalName;
	/**
	 * Stored even before start(); the receiver applies it once a name is reported.
	 */
	String deviceName;
	WifiP2pDevice device;

	public WifiDirect(Looper looper) {
		helper = new WifiP2pHelper(looper, DmZapyaSDK.getContext());
	}

	void applyDeviceName(String name) {
		if (enabled && name != null) {
			helper.setDeviceName(name, null);
		}
	}

	private void registerThisDeviceReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
		DmZapyaSDK.getContext().registerReceiver(receiver, filter);
	}

	public void connect(WifiP2pConfig config, ActionListener listener) {
		helper.connect(config, listener);
	}

	public void cancelConnect(ActionListener listener) {
		helper.cancelConnect(listener);
	}

	public void requestConnectionInfo(ConnectionInfoListener listener) {
		helper.requestConnectionInfo(listener);
	}

	public void requestGroupInfo(GroupInfoListener listener) {
		helper.requestGroupInfo(listener);
	}

	public void requestPeers(PeerListListener listener) {
		helper.requestPeers(listener);
	}

	public void setDeviceName(String name) {
		this.deviceName = name;
		applyDeviceName(deviceName);
	}

	public boolean isReady() {
		return helper.isReady();
	}

	public boolean setWifiP2pChannels(int operatingChannel, ActionListener listener) {
		return helper.setWifiP2pChannels(operatingChannel, listener);
	}

	public void start() {
		// Does nothing if already started or the helper has no manager; otherwise it registers the
		// receiver and then blocks the caller for 200 ms, ignoring interrupts.
		if (!enabled && helper.isReady()) {
			enabled = true;
			registerThisDeviceReceiver();
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {

			}

		}
	}

	public void removeGroup(ActionListener listener) {
		helper.removeGroup(listener);
	}

	public void stop() {
		if (enabled) {
			stopPeerDiscovery();
			cancelConnect(null);
			removeGroup(null);
			try {
				DmZapyaSDK.getContext().unregisterReceiver(receiver);
			} catch (Exception e) {
			}
			// The name is restored before enabled is cleared, because applyDeviceName ignores
			// calls while not enabled.
			if (originalName != null) {
				applyDeviceName(originalName);
				originalName = null;
			}
			enabled = false;
		}
	}

	public void createGroup(ActionListener listener) {
		helper.createGroup(listener);
	}

	/**
	 * Unlike the other forwards, this is gated on enabled.
	 */
	public void discoverPeers() {
		if (enabled) {
			helper.discoverPeers(null);
		}
	}

	public void stopPeerDiscovery() {
		helper.stopPeerDiscovery(null);
	}

	/**
	 * Deletes every persistent group (see WifiP2pHelper.deletePersistentGroups).
	 */
	public void deletePersistentGroups() {
		helper.deletePersistentGroups();
	}

}
