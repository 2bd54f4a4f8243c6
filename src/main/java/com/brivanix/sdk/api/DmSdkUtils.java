/*
 * Static Wi-Fi and hotspot helpers that forget a saved network, build a hotspot name, find the
 * current access point's name and IP, and check whether tethering needs provisioning. They draw on
 * WifiUtils, LocalPrefs and the DmZapyaSDK instance.
 */
package com.brivanix.sdk.api;

import android.content.Context;
import android.content.res.Resources;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.brivanix.sdk.broadcast.HotspotNameCodec;
import com.brivanix.sdk.broadcast.LocalPrefs;
import com.brivanix.sdk.broadcast.SystemPropertyReader;
import com.brivanix.sdk.broadcast.WifiUtils;

import java.net.SocketException;

public class DmSdkUtils {
	public static void forgetWifi(String ssid) {
		String name = WifiUtils.getCurrentSsid();

		WifiManager wm = DmZapyaSDK.wifiManager();
		boolean connected = false;
		if (TextUtils.equals(name, ssid)) {
			connected = true;
			// The link is dropped before its configurations are removed, and reassociate runs only
			// if this drop happened.
			wm.disconnect();
		}
		WifiUtils.removeNetworksBySsid(ssid);
		wm.saveConfiguration();
		if (connected) {
			wm.reassociate();
		}
	}

	public static String generateSsid(String nick, boolean plainName) {
		return HotspotNameCodec.encodeName(0, nick, plainName);
	}

	public static String getCurrentApSSID() {
		WifiConfiguration configuration = WifiUtils.getApConfiguration();
		if (configuration != null && configuration.SSID != null) {
			String ssid = new String(configuration.SSID);
			// Strips surrounding quotes, so a quoted ab becomes ab, while a bare pair of quotes is
			// kept as is.
			if (ssid.startsWith("\"") && ssid.length() > 2) {
				ssid = ssid.substring(1, ssid.length() - 1);
			}
			if (!TextUtils.isEmpty(ssid)) {
				return ssid;
			}
		}

		// Falls back to the SDK's hotspot info, whose mSSID may be null, and last of all to an
		// empty string.
		DmZapyaSDK sdk = DmZapyaSDK.getWeakInstance();
		if (sdk != null) {
			DmHostInfo hotspotInfo = sdk.getHotspotInfo();
			if (hotspotInfo != null) {
				return hotspotInfo.mSSID;
			}
		}

		return "";
	}

	public static String getSoftApIp(boolean showDefaultIp) {
		String ret = null;
		String ip = LocalPrefs.getInstance().getLocalHostIp(null);
		if (TextUtils.isEmpty(ip)) {
			try {
				ret = WifiUtils.getHotspotIp();
			} catch (SocketException e) {
			}
		} else if (ip.endsWith(".1")) {
			// A stored IP ending in .1 is used as is. Any other stored IP is replaced by a fixed
			// default, or by null when showDefaultIp is false.
			ret = ip;
		} else if (showDefaultIp) {
			ret = "192.168.43.1";
		}
		return ret;
	}

	public static boolean isHotspotProvisioningNeeded(Context ctx) {
		boolean isProvisioningNeeded = true;
		// API 25 and later always return true. Earlier versions return true only for a two-entry
		// provisioning-app array with no noprovisioning property, and any failure returns false.
		if (Build.VERSION.SDK_INT < 25) {
			try {

				int provisionApp = Resources.getSystem().
						getIdentifier("config_mobile_hotspot_provision_app", "array", "android");
				String[] appArray = ctx.getResources().getStringArray(provisionApp);
				isProvisioningNeeded = !SystemPropertyReader.getBoolean("net.tethering.noprovisioning", false) &&
						appArray != null && appArray.length == 2;
			} catch (Throwable t) {
				isProvisioningNeeded = false;
			}
		}
		return isProvisioningNeeded;
	}

}
