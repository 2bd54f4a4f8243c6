/*
 * Holds a host's hotspot name, passphrase, band and local IP. The IP and a short display name are
 * resolved lazily on first request.
 */
package com.brivanix.sdk.api;

import com.brivanix.sdk.broadcast.HotspotNameCodec;
import com.brivanix.sdk.broadcast.SsidInfo;
import com.brivanix.sdk.broadcast.WifiUtils;

import java.net.SocketException;

public class DmHostInfo {

	public static int BAND_5G = 0;
	public static int BAND_2G = 1;
	public static int BAND_UNKNOWN = -1;

	private boolean p2p;
	public String mSSID;
	public String mPassphrase;
	protected String localIp;
	private String shortName;
	public int mBandType = -1;

	public DmHostInfo(boolean p2p, String ip) {
		this.p2p = p2p;
		localIp = ip;
	}

	public String getLocalIp() {
		if (localIp != null) {
			return localIp;
		} else if (!p2p) {
			try {
				// Only non-P2P hosts look up the hotspot IP. On SocketException, localIp stays
				// null and the lookup repeats on the next call.
				localIp = WifiUtils.getHotspotIp();
			} catch (SocketException e) {
			}
		}
		return localIp;
	}

	public String getShortName() {
		if (shortName == null) {
			SsidInfo si = HotspotNameCodec.decodeName(mSSID);
			if (si == null) {
				// An SSID that does not decode caches "", so decoding is not retried.
				shortName = "";
			} else {
				shortName = si.text;
			}
		}
		return shortName;
	}

	public boolean isP2p() {
		return p2p;
	}
}
