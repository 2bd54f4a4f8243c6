/*
 * Holds the description of one download and turns it into ContentValues for the transfer database.
 * A task is filled either from a pushed file message, which also derives a missing title and owner
 * from the URL, or field by field through the setters. check() then validates the target
 * directory, URL and owner, and toContentValues() maps the fields to column keys such as path,
 * status, isdir and the receiver and owner identifiers. A listener registered with setListener is
 * called through doListener with an id and Uri.
 */
package com.brivanix.transfer.api;

import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import com.brivanix.sdk.api.DmZapyaSDK;
import com.brivanix.transfer.io.DownloadUtils;

import java.io.File;

public class DmDownloadTask {
    private NewTaskListener newTaskListener;
    protected String url;
    protected String thumbUrl;
    protected long fileSize;
    protected String category;
    protected String categoryType;
    protected String key;
    protected String localPath;
    protected String thumbPath;
    protected String owner;
    protected String advert;
    protected String fileTitle;
    protected String saveFileName;
    protected String apkInfo;
    protected String localUserId;
    protected boolean priority;
    /**
     * Defaults to true, so toContentValues writes STATUS_PENDING unless setAutoStart(false) is
     * called and priority is also false.
     */
    protected boolean autoStart = true;
    protected int network = 0;
    protected String logKey;
    protected String batchCategory;
    protected String userId;
    protected String name;
    protected int cloudFlag;
    protected int batchTotal;
    protected String ownerUid;
    protected int ownerVersion;
    protected int crew;

    public DmDownloadTask() {
        // logKey defaults to the construction time in milliseconds as a decimal string.
        // toContentValues falls back to the current time only when logKey is null, which can
        // happen after the message constructor copies a null lKey.
        logKey = "" + System.currentTimeMillis();
    }

    /**
     * Some fields are renamed on the way in: key comes from path, localUserId from
     * excludedCategory and crew from rewriteFlag. localPath is not set here, so setPath must be
     * called before check() can return true.
     */
    public DmDownloadTask(DmPushedFileMessage info) {
        fileSize = info.size;
        category = info.category;
        key = info.path;
        categoryType = info.subtype;
        url = info.url;
        thumbUrl = info.thumbUrl;
        fileTitle = info.title;
        apkInfo = info.apkInfo;
        logKey = info.lKey;
        batchTotal = info.batTotal;
        batchCategory = info.batCategory;
        localUserId = info.excludedCategory;
        // A missing title falls back to the file name taken from the URL, and a missing owner
        // falls back to the URL's host.
        if (fileTitle == null) {
            fileTitle = DownloadUtils.getUrlFileName(url);
        }
        owner = info.owner;
        if (owner == null) {
            owner = DownloadUtils.getUrlHost(url);
        }
        userId = info.zapyaUserId;
        ownerUid = info.uuid;
        ownerVersion = info.zapyaVersion;
        name = info.ownerName;
        crew = info.rewriteFlag;
    }

    /**
     * Returns true only when localPath is an existing or newly created directory, url is non-null,
     * and an owner is set if the network is NETWORK_ZAPYA. The path goes through DmCompatibleFile
     * so removable storage is reached through SafFile.
     */
    public boolean check() {
        if (localPath == null) return false;
        File file = DmCompatibleFile.fromPath(localPath);
        if (file.exists()) {
            // An existing non-directory at localPath fails the check rather than being replaced.
            if (!file.isDirectory()) return false;
        } else {
            file.mkdirs();
        }
        if (url == null) return false;
        if (network == DmTransferManager.NETWORK_ZAPYA && owner == null) return false;
        return true;
    }

    public void doListener(long id, Uri uri) {
        if (newTaskListener != null) {
            newTaskListener.newTaskResult(id, uri);
        }
    }

    public String getApkInfo() {
        return apkInfo;
    }

    public String getBatchCategory() {
        return batchCategory;
    }

    public int getNetwork() {
        return network;
    }

    public String getOwner() {
        return owner;
    }

    public boolean getPriority() {
        return priority;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setAdvInfo(String advert) {
        this.advert = advert;
    }

    public void setApkInfo(String apkInfo) {
        this.apkInfo = apkInfo;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /**
     * A categoryType of "dir" makes toContentValues record a directory or batch entry instead of a
     * single file.
     */
    public void setCategroy(String categroy, String categroyType) {
        category = categroy;
        this.categoryType = categroyType;
    }

    public void setCloudFlag(int cloudFlag) {
        this.cloudFlag = cloudFlag;
    }

    public void setFileSize(long size) {
        fileSize = size;
    }

    public void setFileTitle(String title) {
        fileTitle = title;
    }

    /**
     * The device id becomes owner, which check() requires on the Zapya network and which is
     * written as the device column.
     */
    public void setFrom(String userId, String userName, String devID) {
        owner = devID;
        this.userId = userId;
        name = userName;
    }

    public void setListener(NewTaskListener listener) {
        newTaskListener = listener;
    }

    public void setLocalUserId(String localUserId) {
        this.localUserId = localUserId;
    }

    public void setNetwork(int network) {
        this.network = network;
    }

    public void setPath(String path) {
        localPath = path;
    }

    public void setPriority(boolean priority) {
        this.priority = priority;
    }

    /**
     * The name is sanitized and then trimmed. An empty result makes toContentValues write
     * localPath followed by a trailing separator as the path.
     */
    public void setSaveFileName(String fileName) {
        saveFileName = DownloadUtils.sanitizeFileName(fileName);
        if (!TextUtils.isEmpty(saveFileName)) {
            saveFileName = saveFileName.trim();
        }
    }

    public void setThumbPath(String path) {
        thumbPath = path;
    }

    public void setThumbUrl(String url) {
        thumbUrl = url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("category", category);
        values.put("url", url);
        values.put("thumb", thumbUrl);
        values.put("totalbytes", fileSize);

        // On the Zapya network the path is always localPath plus the sanitized file name from the
        // URL, and saveFileName is ignored. For example, localPath "/sdcard/dl" and a URL ending
        // in "a.apk" give "/sdcard/dl/a.apk" if sanitizing leaves the name unchanged.
        // String.valueOf turns a null localPath into the text "null".
        if (DownloadUtils.isZapyaNetwork(network)) {
            values.put("_key", key);
            String fileName = DownloadUtils.sanitizeFileName(DownloadUtils.getUrlFileName(url));
            values.put("path", new StringBuilder(String.valueOf(localPath))
                    .append(File.separator).append(fileName).toString());
        } else {
            if (!TextUtils.isEmpty(saveFileName)) {
                values.put("path", new StringBuilder(String.valueOf(localPath))
                        .append(File.separator).append(saveFileName).toString());
            } else {
                values.put("path", localPath + File.separator);
            }
        }
        // thumbcache is first derived from url and thumbPath. It is replaced further down when
        // thumbUrl is also set.
        if (!TextUtils.isEmpty(thumbPath)) {
            values.put("thumbcache",
                    DmTransferUtils.genThumbnailCacheName(url, thumbPath));
        } else {
            values.put("thumbcache", "");
        }
        values.put("title", fileTitle);
        values.put("net", network);
        if (!TextUtils.isEmpty(apkInfo)) {
            values.put("apkinfo", apkInfo);
        }

        if (owner != null) {
            values.put("device", owner);
        }

        values.put("bat_total", batchTotal);
        // A "dir" task becomes a batch entry when batchCategory is non-null, with exc_cat taken
        // from localUserId, and a plain directory otherwise. A non-dir file writes exc_cat only
        // when cloudFlag equals CLOUD_FLAG_SET.
        if ("dir".equals(categoryType)) {
            if (batchCategory != null) {
                values.put("isdir", DmTransferManager.DIR_FLAG_BATCH);
                values.put("bat_cat", batchCategory);
                if (localUserId != null) {
                    values.put("exc_cat", localUserId);
                }
            } else {
                values.put("isdir", DmTransferManager.DIR_FLAG_DIR);
            }
            values.put("fileseq_currentbytes", 0);
        } else {
            values.put("isdir", DmTransferManager.DIR_FLAG_FILE);
            values.put("fileseq_currentbytes", 0);
            if (cloudFlag == DmTransferManager.CLOUD_FLAG_SET) {
                if (localUserId != null) {
                    values.put("exc_cat", localUserId);
                }
            }
        }
        // priority forces the pending status even when autoStart is false.
        if (autoStart || priority) {
            values.put("status", DmTransferManager.STATUS_PENDING);
        } else {
            values.put("status", DmTransferManager.STATUS_WAITING_USER_CONFIRM);
        }
        values.put("logkey", logKey != null ? logKey
                : "" + System.currentTimeMillis());

        // ContentValues.put replaces an existing key, so this overrides the earlier thumbcache
        // with one derived from thumbUrl instead of url.
        if (thumbUrl != null && thumbPath != null) {
            values.put("thumbcache",
                    DmTransferUtils.genThumbnailCacheName(thumbUrl, thumbPath));
        }
        if (priority) {
            values.put("priority", DmTransferManager.PRIORITY_HIGH);
        }
        if (name != null) {
            values.put("name", name);
        }
        if (!TextUtils.isEmpty(advert)) {
            values.put("advert", advert);
        }
        // The cloud column is left out entirely when the flag equals CLOUD_FLAG_CLEAR.
        if (cloudFlag != DmTransferManager.CLOUD_FLAG_CLEAR) {
            values.put("cloud", cloudFlag);
        }

        // The same userId is also written as owner_zid below.
        values.put("userid", userId);

        // uid of current device.
        values.put("rece_uid", DmZapyaSDK.getUUID());
        // userId of current device.
        values.put("rece_zid", DmZapyaSDK.getUserId());
        // zapya version code of current device.
        values.put("rece_zv", DmZapyaSDK.getZapyaVersion());

        // uid of device who pushed the task.
        values.put("owner_uid", ownerUid);
        // userId of device who pushed the task.
        values.put("owner_zid", userId);
        // zapya version code of device who pushed the task.
        values.put("owner_zv", ownerVersion);

        values.put("crew", crew);

        return values;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("localPath:").append(localPath).append("url:").append(url)
                .append("fromDevId:").append(owner);
        return buffer.toString();
    }

    /**
     * Receives the id and Uri passed to doListener. Nothing is called when no listener has been
     * set.
     */
    public interface NewTaskListener {
        public void newTaskResult(long id, Uri uri);
    }
}
