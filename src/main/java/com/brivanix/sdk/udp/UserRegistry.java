/*
 * Holds the local user's announcement and the table of peers heard on the network. Each local
 * setter rebuilds the serialized bytes and the type-0 message, so readers get the latest snapshot.
 * Incoming JSON is parsed through a cache, fingerprinted with MD5 and stored by IP plus package.
 * Boolean results tell the caller whether the peer list changed and listeners need a notice.
 */
package com.brivanix.sdk.udp;

import android.os.Build;
import android.os.SystemClock;

import com.brivanix.sdk.api.DmBaseProfile;
import com.brivanix.sdk.api.DmWlanUser;
import com.brivanix.sdk.api.DmZapyaSDK;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRegistry {
	private UdpMessage localPacket;
	private DmWlanUser localUser;
	private Map<String, DmWlanUser> users;
	private JsonCache jsonCache;
	private byte[] localBytes;
	private MessageDigest digest;
	private String deviceId;

	public UserRegistry() {
		this.users = new HashMap<>();
		this.jsonCache = new JsonCache(this);
		try {
			this.digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException ignore) {
		}
		this.deviceId = DmZapyaSDK.getDeviceId();
	}

	/**
	 * Removes every entry whose user key matches, whatever map key it sits under, and reports
	 * whether any went.
	 */
	private boolean removeUsersByKey(String key) {
		boolean removed = false;
		synchronized (this.users) {
			Iterator<Map.Entry<String, DmWlanUser>> iterator = this.users.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, DmWlanUser> next = iterator.next();
				DmWlanUser user = next.getValue();
				if (key.equals(user.getKey())) {
					iterator.remove();
					removed = true;
				}
			}
			return removed;
		}
	}

	public synchronized UdpMessage getLocalPacket() {
		return this.localPacket;
	}

	public synchronized void setLocalProfile(DmBaseProfile profile) {
		if (this.localUser == null) {
			this.localUser = new DmWlanUser(profile);
		} else {
			this.localUser.setProfile(profile);
		}
		// The local user's string form is the payload; getLocalBytes and getLocalPacket return
		// this copy until the next setter runs.
		this.localBytes = this.localUser.toString().getBytes();
		this.localPacket = new UdpMessage(0, this.localBytes);
	}


	public synchronized void setLocalIp(String localIp) {
		if (this.localUser == null) {
			this.localUser = new DmWlanUser(new DmBaseProfile(Build.MODEL));
		}
		this.localUser.ip = localIp;
		this.localBytes = this.localUser.toString().getBytes();
		this.localPacket = new UdpMessage(0, this.localBytes);
	}

	public synchronized void setLocalGroupInfo(String groupIp, int grpCmsPort) {
		if (this.localUser == null) {
			this.localUser = new DmWlanUser(new DmBaseProfile(Build.MODEL));
		}
		this.localUser.groupIp = groupIp;
		this.localUser.grpCmsPort = grpCmsPort;
		this.localBytes = this.localUser.toString().getBytes();
		this.localPacket = new UdpMessage(0, this.localBytes);

	}

	public DmWlanUser getLocalUser() {
		return localUser;
	}

	/**
	 * Returns true only when a new or changed peer is stored. An identical repeat just refreshes
	 * lastTime. Bad JSON, an empty NICK, a missing IP, NICK or IMEI, or our own announcement all
	 * give false.
	 */
	public boolean addOrUpdateUser(String str) {
		try {
			JSONObject obj = this.jsonCache.get(str);
			if (obj == null) {
				obj = new JSONObject(str);
				this.jsonCache.put(str, obj);
			}

			if (obj.has("IP") && obj.has("NICK") && obj.has("IMEI")) {

				if (obj.getString("NICK").length() == 0)
					return false;

				String ip = obj.getString("IP");
				// The map key is the IP followed by the optional PKG value.
				String key = ip + obj.optString("PKG");
				this.digest.reset();
				// The digest covers the whole raw text, so any changed field counts as an update.
				byte[] md5 = this.digest.digest(str.getBytes());

				synchronized (this.users) {
					if (this.users.containsKey(key)) {
						DmWlanUser existingUser = this.users.get(key);
						if (Arrays.equals(md5, existingUser.md5)) {
							existingUser.lastTime = SystemClock.elapsedRealtime();
							return false;
						}
					}
					DmWlanUser user = DmWlanUser.fromJSONObject(obj);
					// Drops our own broadcast when it comes back, matched by device id.
					if (deviceId.equals(user.imei)) {
						return false;
					}
					user.lastTime = SystemClock.elapsedRealtime();
					user.md5 = md5;
					// Older entries with the same user key are cleared first, so after the put
					// exactly one entry carries that key. The nested lock on users is reentrant.
					removeUsersByKey(user.getKey());
					this.users.put(key, user);
					return true;
				}
			}
		} catch (JSONException ignore) {
		}

		return false;
	}

	/**
	 * Requires IP and NICK, bypasses the cache and ignores our own device id. Returns true only if
	 * an entry was removed.
	 */
	public boolean removeUserByJson(String str) {
		boolean updated = false;
		try {
			JSONObject obj = new JSONObject(str);
			if (obj.has("IP") && obj.has("NICK")) {
				DmWlanUser user = DmWlanUser.fromJSONObject(obj);
				if (deviceId.equals(user.imei)) {
					return false;
				}
				updated = removeUsersByKey(user.getKey());
			}
		} catch (JSONException ignore) {
		}

		return updated;
	}

	public byte[] getLocalBytes() {
		return this.localBytes;
	}

	public boolean expireUsers() {
		synchronized (this.users) {
			boolean updated = false;
			Iterator<Map.Entry<String, DmWlanUser>> iterator = this.users.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, DmWlanUser> next = iterator.next();
				DmWlanUser user = next.getValue();
				// A peer lasts 15000 ms after its last announcement: one seen at t=1000 is removed
				// by the first sweep after t=16000.
				if (user.lastTime + 15000 < SystemClock.elapsedRealtime()) {
					iterator.remove();
					updated = true;
				}
			}
			return updated;
		}
	}

	public boolean clearUsers() {
		synchronized (this.users) {
			boolean changed = false;
			if (this.users.size() > 0) {
				this.users.clear();
				changed = true;
			}
			return changed;
		}
	}

	public List<DmWlanUser> getUsers() {
		synchronized (this.users) {
			return new ArrayList<>(this.users.values());
		}
	}
}
