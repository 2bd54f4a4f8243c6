/*
 * Represents one scanned Wi-Fi network, plus the peer details packed into its SSID when
 * HotspotNameCodec can decode it. Every constructor and setNetworkName pass the SSID to
 * refreshFromSsid, which either fills the decoded fields or marks the network as foreign. Scan
 * data also travels as a four-key JSON string and through a Parcel, and neither carries the
 * decoded fields.
 */
package com.brivanix.sdk.api;

import android.net.wifi.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.brivanix.sdk.broadcast.Base64Util;
import com.brivanix.sdk.broadcast.HotspotNameCodec;
import com.brivanix.sdk.broadcast.SsidInfo;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DmNetworkInfo implements Parcelable {

	public static final Creator<DmNetworkInfo> CREATOR = new NetworkInfoCreator();

	// start of packed network name attributes
	public static final int SSID_TYPE_NORMAL = 0;
	/**
	 * isExchange and isNormal compare these with the decoded mode.
	 */
	public static final int SSID_TYPE_EXCHANGE = 1;

	/**
	 * Platform codes matched against the decoded osType.
	 */
	public static final int ANDROID = 0;
	public static final int WINDOWS = 1;
	public static final int MACOS = 2;
	public static final int LINUX = 3;
	public static final int UNKNOWN = -1;
	// end of packed network name attributes

	private boolean dmNetwork;
	private String networkName;
	private String capabilities;
	private String networkId;
	private int level;
	private String displayName;
	private String subnet;
	private String shortMac;
	private int osType;
	private int port;
	private boolean autoPassword;
	private int type;
	/**
	 * SSID decoding does not set this; it starts at -1 and changes only through setP2pBandType.
	 */
	private int p2pBandType = -1;
	private boolean p2p;

	public DmNetworkInfo(String ssid, String bssid, String capability, int level, int osType) {

		this.networkName = ssid;
		this.networkId = bssid;
		this.capabilities = capability;
		this.level = level;

		refreshFromSsid();
	}

	public DmNetworkInfo(ScanResult scanResult) {
		// A null scan result leaves every field at its default and skips refreshFromSsid, so
		// shortMac stays null and dmNetwork stays false.
		if (null != scanResult) {
			networkName = scanResult.SSID;
			networkId = scanResult.BSSID;
			capabilities = scanResult.capabilities;
			level = scanResult.level;

			refreshFromSsid();
		}
	}

	public DmNetworkInfo(String jsonString) throws JSONException {
		JSONObject item = new JSONObject(jsonString);
		// Missing keys become "" and level becomes 0, so a string from toJSONString restores the
		// same four scan fields.
		networkName = item.optString("ssid", "");
		networkId = item.optString("bssid", "");
		capabilities = item.optString("capability", "");
		level = item.optInt("level");

		refreshFromSsid();
	}

	private void refreshFromSsid() {
		SsidInfo info = HotspotNameCodec.decodeName(networkName);
		if (info != null) {
			dmNetwork = true;
			displayName = info.text;
			// Only 0–254 become a subnet string. A value of 255 or below 0 clears it, which makes
			// isEnableStaticIp false.
			if (info.subnet < 0 || info.subnet >= 255) {
				subnet = null;
			} else {
				subnet = String.valueOf(info.subnet);
			}
			shortMac = info.hexCode;
			osType = info.osType;
			port = info.port;
			autoPassword = info.autoPassword;
			type = info.mode;
			// A non-empty direct name marks the network as P2P.
			p2p = !TextUtils.isEmpty(info.directName);
		} else {
			// The other decoded fields keep their earlier values here, and getDisplayName ignores
			// them because dmNetwork is false.
			dmNetwork = false;
			shortMac = "";
			subnet = null;
		}
	}

	public boolean getAutoPassword() {
		return autoPassword;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getCapabilities() {
		return capabilities;
	}

	public String getDefaultPassword() {
		// The password is derived only from the decoded short MAC.
		return Base64Util.derivePassword(shortMac);
	}

	public String getDisplayName() {
		// Foreign networks show the raw SSID, and decoded ones show the embedded name.
		return dmNetwork ? displayName : networkName;
	}

	public int getLevel() {
		return level;
	}

	public String getNetworkId() {
		return networkId;
	}

	public String getNetworkName() {
		return networkName;
	}

	public int getOsType() {
		return osType;
	}

	public int getP2pBandType() {
		return p2pBandType;
	}

	public int getPort() {
		return port;
	}

	public String getShortMac() {
		return shortMac;
	}

	public String getSubnet() {
		return subnet;
	}

	public boolean isDmNetwork() {
		return dmNetwork;
	}

	public boolean isDmWifiEncrypt() {
		// This is a substring test: "[WPA2-PSK-CCMP][ESS]" counts as encrypted and "[ESS]" does
		// not.
		return null != capabilities && capabilities.contains("WPA");
	}

	public boolean isEnableStaticIp() {
		return !TextUtils.isEmpty(subnet);
	}

	public boolean isExchange() {
		return SSID_TYPE_EXCHANGE == this.type;
	}

	public boolean isNormal() {
		return SSID_TYPE_NORMAL == this.type;
	}

	public boolean isP2p() {
		return p2p;
	}

	public void setCapabilities(String capabilities) {
		this.capabilities = capabilities;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setNetworkId(String networkId) {
		this.networkId = networkId;
	}

	public void setNetworkName(String networkName) {
		this.networkName = networkName;

		// Decodes again so the derived fields follow the new name.
		refreshFromSsid();
	}

	public void setP2pBandType(int bandType) {
		this.p2pBandType = bandType;
	}

	public static void sortNetworkByName(List<DmNetworkInfo> networks) {
		// Sorts the caller's list in place.
		Collections.sort(networks, new NetworkInfoComparator());

	}

	public String toJSONString() {
		JSONObject items = new JSONObject();
		try {
			items.put("ssid", networkName);
			items.put("bssid", networkId);
			items.put("capability", capabilities);
			items.put("level", level);
		} catch (JSONException e) {
			// do nothing
		}
		return items.toString();
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("SSID: ").append(networkName == null ? "<none>" : networkName).append(", BSSID: ").append(networkId == null ? "<none>" : networkId).append(", capabilities: ").append(capabilities != null ? capabilities : "<none>").append(", level: ").append(level);
		return sb.toString();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Only the four raw scan fields are written, in this order, and a reader must take them in
		// the same order.
		out.writeString(networkName);
		out.writeString(networkId);
		out.writeString(capabilities);
		out.writeInt(level);
	}
}
