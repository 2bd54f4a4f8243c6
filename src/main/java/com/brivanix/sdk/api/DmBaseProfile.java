/*
 * Builds a profile of one device and its app in one of three ways: from the running device, from
 * received JSON, or as a placeholder. The local constructor takes its identifiers from DmZapyaSDK
 * and WifiUtils and its app details from the PackageManager. parseJson reads the same keys that
 * toJson writes. Display names travel Base64-encoded, and equals and hashCode rest on the imei
 * alone.
 */
package com.brivanix.sdk.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.brivanix.sdk.broadcast.Base64Util;
import com.brivanix.sdk.broadcast.WifiUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DmBaseProfile {

	/**
	 * These are the values stored in from. A local profile gets FROM_OTHER in SDK mode and
	 * otherwise keeps the int default, which equals FROM_1X.
	 */
	public static final int FROM_1X = 0;
	public static final int FROM_NANA = 1;
	public static final int FROM_OTHER = 100;

	private String imei;
	private String mac;
	private String displayName;
	private String appName;
	private String appPackage;
	private String version;
	private String verCode;
	private String osType;
	private int from;
	/**
	 * Only parseJson sets this. toJson writes back into this same object, so keys this class does
	 * not know survive a receive-and-resend round trip.
	 */
	private JSONObject rawJson;

	public DmBaseProfile(String displayName) {
		this.imei = DmZapyaSDK.getDeviceId();
		this.mac = WifiUtils.getMacNoSeparators();
		this.displayName = displayName;
		if (null == this.displayName) {
			this.displayName = "N/A";
		}
		this.osType = "Android " + Build.VERSION.RELEASE;
		Context context= DmZapyaSDK.getContext();
		if (context != null) {
			String appPkg = context.getPackageName();
			try {
				// A NameNotFoundException leaves every field not yet assigned as null. Without a
				// context, verCode, version, appName and appPackage all stay null.
				this.verCode = context.getPackageManager().getPackageInfo(appPkg, 0).versionCode + "";
				this.version = context.getPackageManager().getPackageInfo(appPkg, 0).versionName;
				if (DmZapyaSDK.isSdkMode()) {
					this.appName = context.getPackageManager().getPackageInfo(appPkg, 0).applicationInfo.loadLabel(context.getPackageManager()).toString();
					this.appPackage = context.getPackageManager().getPackageInfo(appPkg, 0).packageName;
				}
			} catch (PackageManager.NameNotFoundException e) {
			}
		}

		if (DmZapyaSDK.isSdkMode()) {
			this.from = FROM_OTHER;
		}
	}

	public DmBaseProfile(JSONObject obj) {
		parseJson(obj);
	}

	private DmBaseProfile() {
	}

	private void parseJson(JSONObject obj) {
		this.imei = obj.optString("imei");
		this.mac = obj.optString("mac");
		this.osType = obj.optString("osType");
		this.version = obj.optString("version");
		this.verCode = obj.optString("versionCode");
		this.appName = obj.optString("appName");
		this.appPackage = obj.optString("appPkg");
		this.rawJson = obj;
		this.displayName = obj.optString("displayName");
		if (this.displayName != null) {
			// Reverses the Base64 encoding that toJson applies.
			displayName = new String(Base64Util.decode(displayName.toCharArray()));
		}
		// A missing from key reads as 0, the same value as FROM_1X.
		this.from = obj.optInt("from");

	}

	public static DmBaseProfile makeFakedProfile(String nick, String osType) {
		DmBaseProfile profile = new DmBaseProfile();
		profile.displayName = nick;
		profile.imei = "dummy";
		profile.mac = "dummy";
		profile.appName = "dummy";
		profile.appPackage = "dummy";
		profile.osType = osType;
		profile.verCode = "0";
		profile.version = "CN";

		return profile;
	}

	@Override
	public boolean equals(Object o) {
		// Only imei is compared, so a profile whose imei is null is never equal to anything, not
		// even itself.
		boolean equal = false;
		if (o instanceof DmBaseProfile) {
			DmBaseProfile profile = (DmBaseProfile) o;
			if (imei != null) {
				equal = imei.equals(profile.getImei());
			}
		}

		return equal;
	}

	public String getAppName() {
		return appName;
	}

	public String getAppPackage() {
		return appPackage;
	}

	public String getDisplayName() {
		return displayName;
	}

	public int getFrom() {
		return from;
	}

	public String getImei() {
		return imei;
	}

	public String getMac() {
		return mac;
	}

	public String getOSType() {
		return osType;
	}

	public String getVerCode() {
		return verCode;
	}

	public String getVersion() {
		return version;
	}

	@Override
	public int hashCode() {
		return (imei != null) ? imei.hashCode() : 0;
	}

	public boolean isAndroid() {
		// Case-insensitive prefix check: "Android 9" and "android" match, while "Windows" or an
		// empty osType do not.
		return !TextUtils.isEmpty(osType) && osType.toUpperCase().startsWith("ANDROID");
	}

	public boolean isDummy() {
		// makeFakedProfile sets mac to "dummy", and so can setMac or received JSON.
		return "dummy".equals(mac);
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public JSONObject toJson() {
		JSONObject object;
		if (rawJson != null) {
			object = rawJson;
		} else {
			object = new JSONObject();
		}

		try {
			object.put("mac", mac);
			object.put("imei", imei);
			object.put("osType", osType);
			object.put("version", version);
			object.put("versionCode", verCode);
			object.put("appName", appName);
			object.put("appPkg", appPackage);
			object.put("from", from);
			// The name is encoded from the platform-default byte encoding, and parseJson decodes
			// it on the receiving side.
			object.put("displayName", Base64Util.encode(displayName.getBytes()));
		} catch (JSONException e) {
			// do nothing
		}
		return object;
	}

	@Override
	public String toString() {
		return toJson().toString();
	}

}
