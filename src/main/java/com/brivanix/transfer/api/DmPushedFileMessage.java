/*
 * Turns the JSON description of a pushed file into a message object, applying defaults before
 * parsing. The url key is read first and is required: without it, JSONException ends parsing at
 * once, and every later field keeps its default or null. The owner value is used to look up a
 * known user, whose id, UUID and version are copied only when one is found. getFileType maps the
 * category string, together with subtype for folders, onto the integer type codes.
 */
package com.brivanix.transfer.api;

import com.brivanix.sdk.api.DmUserHandle;
import com.brivanix.transfer.io.DownloadUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DmPushedFileMessage {
    /**
     * Type codes returned by getFileType; FILE is the fallback for any unmatched category.
     */
    public static final int APP = 0;
    public static final int AUDIO = 1;
    public static final int DOODLE = 6;
    public static final int FILE = 4;
    public static final int FOLDER = 5;
    public static final int IMAGE = 3;
    public static final int VIDEO = 2;
    public String apkInfo;
    protected String batCategory;
    protected int batTotal;
    protected String category;
    protected String excludedCategory;
    protected String extra;
    protected String lKey;
    public String owner;
    protected String ownerName;
    protected String path;
    public int rewriteFlag;
    protected long size;
    protected String subtype;
    protected String thumbUrl;
    protected String title;
    protected String url;
    protected String uuid;
    protected String zapyaUserId;
    protected int zapyaVersion;

    public DmPushedFileMessage(JSONObject jsonMsg) {
        String packageName;
        String version;
        // Defaults apply when keys are absent, and also for every field after an exception ends
        // parsing early.
        this.size = -1;
        this.category = "";
        this.path = "";
        this.subtype = "none";
        try {
            // getString throws when url is missing; the exception is swallowed below, so the
            // object is still built.
            this.url = jsonMsg.getString("url");
            if (jsonMsg.has("size")) {
                this.size = jsonMsg.getLong("size");
            }
            this.thumbUrl = jsonMsg.optString("thumb_url");
            if (jsonMsg.has("category")) {
                this.category = jsonMsg.getString("category");
            }
            if (jsonMsg.has("title")) {
                this.title = jsonMsg.getString("title");
            }
            if (jsonMsg.has("path")) {
                this.path = jsonMsg.getString("path");
            }
            if (jsonMsg.has("pkg_name")) {
                packageName = jsonMsg.optString("pkg_name");
                version = jsonMsg.optString("version");
                // The version code defaults to -1 when ver_code is absent.
                this.apkInfo = DmTransferUtils.makeApkInfo(jsonMsg.optInt("ver_code", -1), version, packageName);
            }
            if (jsonMsg.has("lKey")) {
                this.lKey = jsonMsg.getString("lKey");
            }
            if (jsonMsg.has("subtype")) {
                this.subtype = jsonMsg.getString("subtype");
            }
            this.batTotal = jsonMsg.optInt("bat_total");
            // A null fallback keeps these fields null when the keys are absent, unlike extra,
            // owner and owner_name, which become empty strings.
            this.batCategory = jsonMsg.optString("bat1_cat", null);
            this.excludedCategory = jsonMsg.optString("exc_cat", null);
            this.extra = jsonMsg.optString("extra");
            this.owner = jsonMsg.optString("owner");
            // The user-derived fields stay null or 0 when no user matches the owner value.
            DmUserHandle user = DownloadUtils.findUserByImei(this.owner);
            if (user != null) {
                this.zapyaUserId = user.getZapyaUserId();
                this.uuid = user.getUUID();
                this.zapyaVersion = user.getZapyaVersion();
            }
            this.ownerName = jsonMsg.optString("owner_name");
            // The "crew" key feeds rewriteFlag, which is 0 when absent.
            this.rewriteFlag = jsonMsg.optInt("crew", 0);
        } catch (JSONException e) {
        }
    }

    public String getCategory() {
        return this.category;
    }

    public String getExtra() {
        return this.extra;
    }

    public String getFileTitle() {
        return this.title;
    }

    /**
     * Folder maps to FOLDER only with subtype "dir". A folder with the default subtype "none"
     * returns FILE, as does any unknown or empty category.
     */
    public int getFileType() {
        if ("app".equals(this.category)) {
            return APP;
        }
        if ("audio".equals(this.category)) {
            return AUDIO;
        }
        if ("video".equals(this.category)) {
            return VIDEO;
        }
        if ("image".equals(this.category)) {
            return IMAGE;
        }
        if ("paint".equals(this.category)) {
            return DOODLE;
        }
        if ("folder".equals(this.category) && "dir".equals(this.subtype)) {
            return FOLDER;
        }
        return FILE;
    }
}
