/*
 * Wraps an upload task created by the UploadManager and turns it into the JSON offer a peer uses
 * to fetch the file. Each factory passes its messages, destination and title to the matching start
 * method of the live manager, and returns null through of when the manager gives no task. toJson
 * builds fetch and thumbnail URLs from this device's id and the default port, and copies the
 * task's item and batch fields next to them.
 */
package com.brivanix.transfer.upload;

import android.text.TextUtils;

import com.brivanix.sdk.api.DmBaseProfile;
import com.brivanix.sdk.api.DmZapyaSDK;
import com.brivanix.sdk.connection.PortConfig;
import com.brivanix.transfer.api.DmPushMessage;
import com.brivanix.transfer.api.DmTransferManager;
import com.brivanix.transfer.io.PushTaskFactory.PushTaskInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An offer of one upload record to a peer. The factories create the record through the live
 * UploadManager and return null when it gives no task; toJson is the entry the peer turns into a
 * DmPushedFileMessage and fetches from this device's file server.
 */
public class PeerPush {
	private final UploadTask task;

	private PeerPush(UploadTask task) {
		this.task = task;
	}

	private static UploadManager manager() {
		return DmTransferManager.getInstance().getUploadManager();
	}

	/**
	 * Maps a null task to a null PeerPush, so callers test one value whichever factory they used.
	 */
	private static PeerPush of(UploadTask task) {
		return task == null ? null : new PeerPush(task);
	}

	public static PeerPush forMessage(DmPushMessage msg, String dst) {
		return of(manager().startPushTask(msg, dst));
	}

	public static PeerPush forBatch(List<DmPushMessage> msgs, String dst, String title) {
		return of(manager().startBatchTask(msgs, dst, title));
	}

	public static PeerPush forExchange(List<DmPushMessage> msgs, String dst, String title, String uid) {
		return of(manager().startFolderBatchTask(msgs, dst, title, uid));
	}

	public static PeerPush forContacts(List<DmPushMessage> msgs, String dst, String title) {
		return of(manager().startContactBatchTask(msgs, dst, title));
	}

	/**
	 * Form-encodes with UTF-8, so spaces become "+" and "/" becomes %2F; null encodes as the empty
	 * string. UTF-8 is always supported, so the raw-value fallback is not expected to run.
	 */
	private static String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * Example: a record with url "/sdcard/a b.bin", category "file" and title "a b.bin" gives
	 * http://D1:9876/media/db/fetch/file/%2Fsdcard%2Fa+b.bin/a+b.bin for owner D1.
	 */
	private String makeUrl(String action, String ownDeviceId) {
		PushTaskInfo info = task.info;
		// Only id and title are encoded; category goes into the path as it is.
		return "http://" + ownDeviceId + ":" + PortConfig.getDefaultPort() + "/media/db/" + action + "/"
				+ info.category + "/" + encode(info.id) + "/" + encode(info.title);
	}

	/**
	 * A JSONException stops filling early, and the object built so far is returned.
	 */
	public JSONObject toJson(String ownDeviceId) {
		PushTaskInfo info = task.info;
		JSONObject jo = new JSONObject();
		try {
			jo.put("url", makeUrl("fetch", ownDeviceId));
			jo.put("size", info.size);
			jo.put("thumb_url", makeUrl("thumb", ownDeviceId));
			jo.put("category", info.category);
			jo.put("title", info.title);
			jo.put("path", info.path);
			// The package name, version name and version code are sent only for items that have a
			// package name.
			if (!TextUtils.isEmpty(info.packageName)) {
				jo.put("pkg_name", info.packageName);
				jo.put("version", info.versionName);
				jo.put("ver_code", info.versionCode);
			}
			jo.put("lKey", task.logKey);
			if (!TextUtils.isEmpty(info.type)) {
				jo.put("subtype", info.type);
			}
			jo.put("bat_total", task.batchTotal);
			jo.put("bat1_cat", task.batchCategory);
			jo.put("exc_cat", task.excCategory);
			jo.put("extra", task.extra);
			jo.put("owner", ownDeviceId);
			// owner_name is left out when the SDK has no profile.
			DmBaseProfile profile = DmZapyaSDK.getProfile();
			if (profile != null) {
				jo.put("owner_name", profile.getDisplayName());
			}
			jo.put("crew", task.replaceFlag);
		} catch (JSONException e) {
		}
		return jo;
	}
}
