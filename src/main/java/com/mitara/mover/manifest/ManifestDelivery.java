/*
 * Sends a BackupManifest to the peer at a given IP address, run as a Runnable. run calls send,
 * which serializes the manifest with icons as Base64 text, writes the JSON to a fixed file, builds
 * a push message carrying that file's path, looks up the peer by address and pushes the message to
 * the peer's IMEI. A null manifest, an empty address or an unknown peer end the delivery quietly.
 * Write errors come up as IOException and are logged by run.
 */
package com.mitara.mover.manifest;

import android.os.Environment;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.brivanix.sdk.api.DmUserHandle;
import com.brivanix.sdk.api.DmZapyaSDK;
import com.brivanix.transfer.api.DmPushMessage;
import com.brivanix.transfer.api.DmTransferManager;
import com.mitara.mover.backup.AppLog;
import com.mitara.mover.backup.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class ManifestDelivery implements Runnable {

    private static final String TAG = "ManifestDelivery";
    private final BackupManifest mManifest;
    private final String mIpAddress;
    private final DmZapyaSDK mDmZapyaSDK;
    /**
     * A directory. The manifest goes to manifest.txt inside it, replacing the previous file each
     * time.
     */
    public static final String MANIFEST_FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/acme/backup/manifest";


    public ManifestDelivery(BackupManifest backupManifest, String ipAddress, DmZapyaSDK dmZapyaSDK) {
        this.mManifest = backupManifest;
        this.mIpAddress = ipAddress;
        this.mDmZapyaSDK = dmZapyaSDK;
    }


    private void send(BackupManifest manifest, String ipAddress, DmZapyaSDK dmZapyaSDK) throws IOException {
        AppLog.debugWithTag(TAG, "send()");
        if (manifest == null) {
            AppLog.warnWithTag(TAG, "cancel delivery on null manifest");
            return;
        }
        if (TextUtils.isEmpty(ipAddress)) {
            AppLog.warnWithTag(TAG, "Connection is closed");
            return;
        }
        try {
            // Icons become Base64 PNG text here, so the file carries them. The concise log line
            // uses a different filter that drops them.
            String manifestJsonStr = JSON.toJSONString(manifest, new DrawableValueSerializer(CompositeManifestItem.DRAWABLE_FIELD_NAME));
            AppLog.debugWithTag(TAG, "concise json manifest = " + BackupManifest.conciseJson(manifest));
            // The file is written before the peer is looked up, so it is rewritten even when no
            // peer is found.
            String canonicalPath = writeBackupManifest(manifestJsonStr);
            JSONObject extra = new JSONObject();
            // The receiving side reads this key from the message extra to decide how to handle the
            // push.
            extra.put("json_msg_type", 10);
            DmPushMessage dmPushMessage = new DmPushMessage("folder", canonicalPath, extra.toString());
            DmUserHandle userHandle = dmZapyaSDK.findUserByIpAddress(ipAddress);
            if (userHandle == null) {
                return;
            }
            String imei = userHandle.getUserProfile().getImei();
            // An interrupted thread skips the push, although the file has already been written.
            if (!Thread.currentThread().isInterrupted()) {
                DmTransferManager.getInstance().pushToPeer(dmPushMessage, imei);
                AppLog.debugWithTag(TAG, "manifest pushed to peer");
            }
        } catch (JSONException e) {
            AppLog.debugWithTag(TAG, "send manifest failed");
            e.printStackTrace();
        }
    }

    private String writeBackupManifest(String backupManifest) throws IOException {
        // Locks on the class because every instance writes the same file. Without the lock, two
        // deliveries could interleave their writes.
        synchronized (ManifestDelivery.class) {
            FileOutputStream fileOutputStream = null;
            try {
                File dir = new File(MANIFEST_FILE_PATH);
                FileUtils.makeDirs(dir);
                File file = new File(dir, "manifest.txt");
                FileUtils.createFile(file);
                fileOutputStream = new FileOutputStream(file);
                OutputStreamWriter writer = new OutputStreamWriter(new BufferedOutputStream(fileOutputStream));
                writer.write(backupManifest);
                // Flushed so the buffered text reaches the file before its length is logged and
                // its path returned. Only the underlying stream is closed, in finally.
                writer.flush();
                AppLog.debugWithTag(TAG, "write manifest file, length " + file.length());
                return file.getAbsolutePath();
            } catch (IOException e) {
                throw new IOException(e);
            } finally {
                FileUtils.closeQuietly(fileOutputStream);
            }
        }
    }

    @Override
    public void run() {
        try {
            send(mManifest, mIpAddress, mDmZapyaSDK);
        } catch (IOException e) {
            AppLog.errorWithTag(TAG, "send backup manifest failed because of IOException");
            e.printStackTrace();
        }
    }
}
