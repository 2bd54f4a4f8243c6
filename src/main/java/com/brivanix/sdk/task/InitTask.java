/*
 * Records the device's Wi-Fi state and returns it as the wifi_config extra. It stops any hotspot,
 * then saves whether Wi-Fi is enabled, the AP configuration, the current SSID and, on LGE devices,
 * four hotspot settings. Finally it enables Wi-Fi and resets the frequency band. The result is
 * marked successful before any of this is read, and cancel does nothing.
 */
package com.brivanix.sdk.task;

import android.content.ContentResolver;

import com.brivanix.sdk.api.DmConnectionState;
import com.brivanix.sdk.api.DmZapyaSDK;
import com.brivanix.sdk.broadcast.DeviceInfo;
import com.brivanix.sdk.broadcast.WifiUtils;

public class InitTask extends BaseTask implements Task {

	private HotspotSettings config;

	@Override
	public void cancel() {
		// empty
	}

	@Override
	public DmConnectionState getState() {
		return DmConnectionState.STATE_IDLE;
	}

	@Override
	public String getName() {
		return "InitTask";
	}

	@Override
	public void run() {
		WifiUtils.stopHotspotQuietly();
		taskResult.setSuccess();
		config = new HotspotSettings();
		config.wifiEnabled = WifiUtils.isWifiEnabled();
		config.wifiConfig = WifiUtils.getApConfiguration();
		if (DeviceInfo.isLgeDevice()) {
			ContentResolver resolver = DmZapyaSDK.getContext()
					.getContentResolver();
			config.channel2g = DeviceInfo.getSettingsInt(resolver,
					"mhs_2g_channel");
			config.channel5g = DeviceInfo.getSettingsInt(resolver,
					"mhs_5g_channel");
			config.maxClients = DeviceInfo.getSettingsInt(resolver,
					"mhs_max_client");
			config.frequency = DeviceInfo.getSettingsInt(resolver,
					"mhs_frequency");
		}

		config.ssid = WifiUtils.getCurrentSsid();
		taskResult.putExtra("wifi_config", config);
		WifiUtils.enableWifi();
		WifiUtils.resetFrequencyBand();
	}

}
