/*
 * Pairs a DmBaseProfile with one user's network details: IP, HTTP port, avatar, user id, uuid and
 * a version number. toJson and fromJson exchange it as JSON, with the profile nested as a string
 * value. Equality and hashing defer to the profile, and so to its imei.
 */
package com.brivanix.sdk.api;

import android.text.TextUtils;

import com.brivanix.sdk.connection.PortConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class DmUserHandle {

	public static final int OP_ADD = 1;
	public static final int OP_REMOVE = 0x02;
	public static final int OP_CHANGE = 0x03;

	/**
	 * toJson and fromJson neither read nor write this flag, so a JSON round trip loses it.
	 */
	private boolean host;
	private String ipAddr;
	private String avatar;
	private DmBaseProfile userProfile;
	private String zapyaUserId;
	private String uuid;
	private int zapyaVersion;
	private String avatarEtag;
	private int httpPort;

	public DmUserHandle(DmBaseProfile profile) {
		userProfile = profile;
		ipAddr = "";
		httpPort = 0;
	}

	public DmUserHandle(JSONObject user) throws JSONException {
		fromJson(user);
	}

	public DmUserHandle(String displayName, String ip) {
		userProfile = new DmBaseProfile(displayName);
		ipAddr = ip;
		httpPort = 0;
	}

	public static DmUserHandle makeFakedUser(String nick, int platformType) {
		// Any platform type other than WINDOWS yields an "Android" osType, which makes the
		// profile's isAndroid true.
		DmBaseProfile profile = DmBaseProfile.makeFakedProfile(nick, (platformType == DmNetworkInfo.WINDOWS ? "Windows" : "Android"));
		DmUserHandle user = new DmUserHandle(profile);
		user.zapyaUserId = "";
		user.uuid = "";
		return user;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof DmUserHandle) {
			DmUserHandle user = (DmUserHandle) o;
			DmBaseProfile profile = user.getUserProfile();
			if (profile != null) {
				// A null profile on the other handle gives false. A null profile here is also
				// unequal, because DmBaseProfile.equals rejects null.
				return profile.equals(userProfile);
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		return userProfile != null ? userProfile.hashCode() : 0;
	}

	public DmUserHandle fromJson(JSONObject object) throws JSONException {
		if (object != null) {
			ipAddr = object.optString("ipAddr", "");
			avatar = object.optString("avatar", "");
			if (object.has("httpPort")) {
				// getInt throws JSONException for a non-numeric port, and a missing key keeps the
				// current value.
				httpPort = object.getInt("httpPort");
			}
			zapyaUserId = object.optString("zId");
			uuid = object.optString("uuid");
			zapyaVersion = object.optInt("zv");
			avatarEtag = object.optString("etag");
			// The profile arrives as a JSON string. A missing key yields "", which new JSONObject
			// rejects with JSONException, so every handle needs its profile.
			userProfile = new DmBaseProfile(new JSONObject(object.optString("userProfile")));
		}
		return this;
	}

	public String getAvatar() {
		return avatar;
	}

	/**
	 * imei-etag
	 * 
	 * @return imei+etag tag of Avatar
	 */
	public String getAvatarEtag() {
		// Prefixes the imei: imei abc with etag 7 gives abc-7, and an empty etag gives "".
		return TextUtils.isEmpty(avatarEtag) ? "" : userProfile.getImei() + "-" + avatarEtag;
	}

	public String getAvatarUrl() {
		// A port of 0, which the constructors set, is handed to PortConfig.portOrDefault.
		return "http://" + ipAddr + ":" + PortConfig.portOrDefault(httpPort) + "/avatar.jpg";
	}

	public int getHttpPort() {
		return httpPort;
	}

	public String getIpAddr() {
		return ipAddr;
	}

	public String getUUID() {
		return uuid;
	}

	/**
	 * get user info
	 * 
	 * @return DmBaseProfile the user's info
	 */
	public DmBaseProfile getUserProfile() {
		return userProfile;
	}

	public String getZapyaUserId() {
		return zapyaUserId;
	}

	public int getZapyaVersion() {
		return zapyaVersion;
	}

	public boolean isHost() {
		return host;
	}

	public void setAvatar(String avatarUrl) {
		avatar = avatarUrl;
	}

	public void setAvatarEtag(String avatarEtag) {
		this.avatarEtag = avatarEtag;
	}

	public void setHost(boolean host) {
		this.host = host;
	}

	public void setHttpPort(int httpPort) {
		this.httpPort = httpPort;
	}

	public void setIpAddr(String ipAddr) {
		this.ipAddr = ipAddr;
	}

	public void setUUID(String uuid) {
		this.uuid = uuid;
	}

	public void setUserProfile(DmBaseProfile profile) {
		this.userProfile = profile;
	}

	public void setZapyaUserId(String zapyaUserId) {
		this.zapyaUserId = zapyaUserId;
	}

	public void setZapyaVersion(int v) {
		zapyaVersion = v;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			// The profile object is stored directly. Serializing it writes its toString, the
			// profile's JSON, as a string value, which is what fromJson parses.
			json.put("userProfile", userProfile);
			json.put("ipAddr", ipAddr);
			json.put("avatar", avatar);
			json.put("httpPort", httpPort);
			json.put("zId", zapyaUserId);
			json.put("uuid", uuid);
			json.put("zv", zapyaVersion);
			// The etag key is left out when empty, so fromJson reads it back as "".
			if (!TextUtils.isEmpty(avatarEtag)) {
				json.put("etag", avatarEtag);
			}
		} catch (JSONException e) {
		}
		return json;
	}

	@Override
	public String toString() {
		JSONObject json = toJson();
		return null != json ? json.toString() : "";
	}
}
