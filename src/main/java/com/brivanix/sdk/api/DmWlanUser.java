/*
 * Models a user seen on the WLAN as a flat record of public fields, serialized as JSON under the
 * short keys below. toString builds that JSON, writeToParcel sends it, and the JSONObject
 * constructor parses it back. setProfile copies fields from a DmBaseProfile. Identity is imei plus
 * package name, through getKey.
 */
package com.brivanix.sdk.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class DmWlanUser implements Parcelable {

	/**
	 * These are the JSON keys; toString writes all of them and the JSONObject constructor reads
	 * all of them.
	 */
	public static final String USER_NICK = "NICK";
	public static final String USER_IMEI = "IMEI";
	public static final String USER_ZAPYA_VERSION = "ZVER";
	public static final String USER_ZAPYA_VERCODE = "ZCOD";
	public static final String USER_OS_TYPE = "OS";
	public static final String USER_IP = "IP";
	public static final String USER_FROM = "FR";
	public static final String USER_GROUP_IP = "GRP";
	public static final String USER_PKG_NAME = "PKG";
	public static final String USER_APP_NAME = "APP";
	public static final String USER_CMS_PORT = "CP";
	public static final String USER_HS_FLAG = "HS";
	public static final Creator<DmWlanUser> CREATOR = new WlanUserCreator();


	public boolean hotspot;

	public String nick;

	public String groupIp;

	public int grpCmsPort;

	/**
	 * lastTime and md5 are not part of the JSON, so neither survives toString or parceling.
	 */
	public long lastTime;

	public String zapyaVersion;

	public String zapyaVerCode;

	public String osType;

	public String ip;

	public String imei;

	public int from;

	public String appName;

	public String pkgName;

	public byte[] md5;

	/**
	 * Outside SDK mode, or without a context, every field keeps its default.
	 */
	public DmWlanUser() {
		// preload the host app info
		if (DmZapyaSDK.isSdkMode()) {
			Context context = DmZapyaSDK.getContext();
			String appPkg;
			if (context != null) {
				appPkg = context.getPackageName();
				try {
					this.zapyaVerCode = context.getPackageManager().getPackageInfo(appPkg, 0).versionCode + "";
					this.zapyaVersion = context.getPackageManager().getPackageInfo(appPkg, 0).versionName;
					this.appName = context.getPackageManager().getPackageInfo(appPkg, 0).applicationInfo.loadLabel(context.getPackageManager()).toString();
					String hostPkg = context.getPackageManager().getPackageInfo(appPkg, 0).packageName;
				} catch (PackageManager.NameNotFoundException e) {
				}
			}
		}
	}

	public DmWlanUser(DmBaseProfile profile) {
		setProfile(profile);
	}

	public DmWlanUser(JSONObject object) {
		try {
			// Without an IP key nothing is read. NICK is read with getString, so a missing nick
			// throws before any field is set.
			if (object.has(USER_IP)) {
				this.nick = object.getString(USER_NICK);
				this.groupIp = object.optString(USER_GROUP_IP);
				this.imei = object.optString(USER_IMEI);
				this.osType = object.optString(USER_OS_TYPE);
				this.zapyaVerCode = object.optString(USER_ZAPYA_VERCODE);
				this.zapyaVersion = object.optString(USER_ZAPYA_VERSION);
				this.from = object.optInt(USER_FROM);
				this.ip = object.getString(USER_IP);
				this.pkgName = object.optString(USER_PKG_NAME);
				this.appName = object.optString(USER_APP_NAME);
				this.hotspot = object.optBoolean(USER_HS_FLAG);
				this.grpCmsPort = object.optInt(USER_CMS_PORT);
			}
		} catch (JSONException e) {
		}
	}

	public static DmWlanUser fromJSONObject(JSONObject object) {
		return new DmWlanUser(object);
	}

	public static DmWlanUser fromJson(String s) throws JSONException {
		// Unlike the JSONObject constructor, this throws JSONException for a malformed string.
		return fromJSONObject(new JSONObject(s));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof DmWlanUser) {
			// Two users match when their imei and package match, whatever their IP or nick.
			return getKey().equals(((DmWlanUser) o).getKey());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return getKey().hashCode();
	}

	public String getKey() {
		String key;

		if (null != imei) {
			// A null part becomes the text null: imei 123 with a null pkgName gives "123null", and
			// a null imei with pkgName a.b gives "a.b".
			key = imei + pkgName;
		} else {
			key = "" + pkgName;
		}

		return key;
	}

	public void setProfile(DmBaseProfile userProfile) {
		if (userProfile != null) {
			this.nick = userProfile.getDisplayName();
			this.imei = userProfile.getImei();
			this.osType = userProfile.getOSType();
			this.zapyaVerCode = userProfile.getVerCode();
			this.zapyaVersion = userProfile.getVersion();
			this.appName = userProfile.getAppName();
			this.pkgName = userProfile.getAppPackage();
			this.from = userProfile.getFrom();
		} else {
			// With no profile, only nick is set, and the other fields keep their values.
			this.nick = "N/A";
		}
	}

	@Override
	public String toString() {
		JSONObject object = new JSONObject();
		try {
			// org.json drops a key whose value is null, so null fields are left out and optString
			// reads them back as "".
			object.put(USER_NICK, nick);
			object.put(USER_IMEI, imei);
			object.put(USER_ZAPYA_VERSION, zapyaVersion);
			object.put(USER_ZAPYA_VERCODE, zapyaVerCode);
			object.put(USER_OS_TYPE, osType);
			object.put(USER_IP, ip);
			object.put(USER_GROUP_IP, groupIp);
			object.put(USER_FROM, from);
			object.put(USER_PKG_NAME, pkgName);
			object.put(USER_APP_NAME, appName);
			object.put(USER_CMS_PORT, grpCmsPort);
			object.put(USER_HS_FLAG, hotspot);
		} catch (JSONException e) {
		}

		return object.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A single string is written, so parceling loses exactly what toString leaves out.
		dest.writeString(this.toString());
	}

}
