/*
 * Downloads a manifest file pushed by a peer and hands the parsed BackupManifest to a callback.
 * Under a class-wide lock, run deletes the old file, starts a download to a fixed path and waits
 * on a latch that the inner listener releases when that task ends. On success the file is read and
 * parsed with icons coming back as null, and the callback gets the result, which is null if
 * reading failed. The callback is cleared when run finishes, so each reader delivers at most once.
 */
package com.mitara.mover.manifest;

import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.TypeReference;
import com.brivanix.transfer.api.DmDownloadTask;
import com.brivanix.transfer.api.DmPushedFileMessage;
import com.brivanix.transfer.api.DmTransferItem;
import com.brivanix.transfer.api.DmTransferManager;
import com.mitara.mover.backup.AppLog;
import com.mitara.mover.backup.FileUtils;
import com.mitara.mover.backup.TimeUtils;
import com.mitara.mover.transfer2.TransferListenerAdapter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class ManifestReader implements Runnable {

    /**
     * Cleared before each download, so a file from an earlier push is not left in place.
     */
    public static final String MANIFEST_FILE_PATH = Environment.getExternalStorageDirectory() + "/acme/bak/manifest";
    private static final String TAG = "ManifestReader";
    private final DmPushedFileMessage mDmPushedFileMessage;
    /**
     * Volatile because unregisterCallback may run on another thread while run is waiting.
     */
    private volatile Callback mCallback;

    public ManifestReader(DmPushedFileMessage dmPushedFileMessage, Callback callback) {
        this.mDmPushedFileMessage = dmPushedFileMessage;
        this.mCallback = callback;
    }

    /**
     * Parses the message extra as JSON on each call. A message without the json_msg_type key is
     * never treated as a manifest.
     */
    public static boolean isManifestFile(DmPushedFileMessage message) {
        JSONObject jsonObject = JSON.parseObject(message.getExtra());
        if (jsonObject.containsKey("json_msg_type")) {
            return jsonObject.getInteger("json_msg_type") == 9;
        }
        return false;
    }

    private BackupManifest readManifest(File file) {
        FileInputStream inputStream = null;
        String json = null;
        try {
            inputStream = new FileInputStream(file);
            InputStreamReader reader = new InputStreamReader(new BufferedInputStream(inputStream));
            StringBuilder builder = new StringBuilder();
            char[] buffer = new char[2048];
            int read;
            // Reads 2048 chars at a time until end of stream, decoding with the platform default
            // charset.
            while ((read = reader.read(buffer)) != -1) {
                builder.append(buffer, 0, read);
            }
            json = builder.toString();
            // Registers on the process-wide parser config, so every later parse of a
            // SerializeDrawable anywhere yields null. The empty field name plays no part when
            // reading.
            ParserConfig.getGlobalInstance().putDeserializer(SerializeDrawable.class, new DrawableValueSerializer(""));
            BackupManifest backupManifest = JSONObject.parseObject(json, new TypeReference<BackupManifest>() {
            });
            AppLog.debugWithTag(TAG, "concise json manifest = " + BackupManifest.conciseJson(backupManifest));
            return backupManifest;
        } catch (IOException e) {
            e.printStackTrace();
            AppLog.debugWithTag(TAG, "read manifest file failed");
            if (json != null) {
                AppLog.debugWithTag(TAG, "raw json manifest = " + json);
            }
        } finally {
            FileUtils.closeQuietly(inputStream);
        }
        return null;
    }

    @Override
    public void run() {
        try {
            AppLog.debugWithTag(TAG, "ManifestReader waiting for lock ro run ...");
            // Serializes readers because all of them share the same download path.
            synchronized (ManifestReader.class) {
                AppLog.debugWithTag(TAG, "ManifestReader run ...");
                FileUtils.delete(MANIFEST_FILE_PATH);
                DmDownloadTask dmDownloadTask = new DmDownloadTask(this.mDmPushedFileMessage);
                dmDownloadTask.setPath(MANIFEST_FILE_PATH);
                CountDownLatch countDownLatch = new CountDownLatch(1);
                TransferListener transferListener = new TransferListener(countDownLatch);
                // The download manager names the task's row before it runs it.
                dmDownloadTask.setListener(transferListener);
                // Registered globally as well as on the task, so end events of other transfers
                // also reach the listener, where they are filtered by task id.
                DmTransferManager.getInstance().registerTransferListener(transferListener);
                DmTransferManager.getInstance().download(dmDownloadTask);
                long now = TimeUtils.now();
                AppLog.debugWithTag(TAG, "Manifest download ... begin ");
                // Blocks until downloadThreadEnd runs once for this task, whether the download
                // succeeds or fails. An interrupt ends the wait and skips the callback.
                try {
                    countDownLatch.await();
                } finally {
                    DmTransferManager.getInstance().unregisterTransferListener(transferListener);
                }
                AppLog.debugWithTag(TAG, "Manifest download ... end. CostTime" + TimeUtils.elapsedSince(now));
                String downloadPath = transferListener.getDownloadPath();
                AppLog.debugWithTag(TAG, "download path : " + downloadPath);
                // An empty path means no new-task or end event supplied one. In that case nothing
                // is read and the callback is not called.
                if (!TextUtils.isEmpty(downloadPath)) {
                    File file = new File(downloadPath);
                    if (transferListener.isDownloadSuccess()) {
                        AppLog.debugWithTag(TAG, "download Success file len: " + file.length());
                        BackupManifest manifest = readManifest(file);
                        // Read once, so a concurrent unregisterCallback between the null check and
                        // the call cannot lead to a call on null.
                        Callback callback = mCallback;
                        if (!Thread.currentThread().isInterrupted()) {
                            if (callback != null) {
                                callback.onResult(manifest);
                            } else {
                                AppLog.debugWithTag(TAG, "null callback");
                            }
                        }
                    } else {
                        AppLog.warnWithTag(TAG, "download fail");
                    }
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit path, including interrupts, so the callback can fire at most
            // once.
            unregisterCallback();
        }
    }

    public void unregisterCallback() {
        mCallback = null;
    }

    public interface Callback {
        void onResult(BackupManifest backupManifest);
    }

    /**
     * Collects the outcome of one download and releases the latch when that download ends; the
     * ends of other downloads are passed over.
     */
    class TransferListener extends TransferListenerAdapter implements DmDownloadTask.NewTaskListener {
        /**
         * Shared with run and counted down once, when this task's end event arrives.
         */
        private final CountDownLatch latch;
        private AtomicBoolean mDownloadSuccess;
        /**
         * Written on transfer callbacks and read by run only after the latch is released, which
         * orders the write before the read.
         */
        private String mDownloadPath;
        /**
         * Stays -1 until newTaskResult stores the id. Any end event before that is ignored unless
         * its own id is -1.
         */
        private volatile long mTaskId = -1;

        public TransferListener(CountDownLatch countDownLatch) {
            this.mDownloadSuccess = new AtomicBoolean(false);
            this.latch = countDownLatch;
        }

        @Override
        public void newTaskResult(long id, Uri uri) {
            mTaskId = id;
        }

        @Override
        public void downloadThreadEnd(DmTransferItem dmTransferItem) {
            if (dmTransferItem != null && dmTransferItem._id != mTaskId) {
                return;
            }
            if (dmTransferItem != null) {
                AppLog.debugWithTag(ManifestReader.TAG, "downloadThreadEnd() called with dmTransferItem = [" + dmTransferItem + "]");
                int status = dmTransferItem.mStatus;
                // Status 0 counts as success. Any other value leaves mDownloadSuccess false and
                // keeps whatever path transferNewTask recorded.
                if (status == 0) {
                    this.mDownloadPath = dmTransferItem.mLocalPath;
                    mDownloadSuccess.set(true);
                } else {
                    AppLog.warnWithTag(ManifestReader.TAG, "download failed, status " + status);
                }
            } else {
                AppLog.warnWithTag(ManifestReader.TAG, "download failed, null DmTransferItem on downloadThreadEnd()");
                mDownloadSuccess.set(false);
            }
            // Counted down on this task's end event, including a failed one, and on a null one, so
            // run never waits past the end.
            this.latch.countDown();
        }

        public String getDownloadPath() {
            return this.mDownloadPath;
        }

        public boolean isDownloadSuccess() {
            return mDownloadSuccess.get();
        }

        /**
         * Records the local path as soon as this task is created.
         */
        @Override
        public void transferNewTask(DmTransferItem dmTransferItem) {
            if (dmTransferItem != null && dmTransferItem._id == mTaskId) {
                this.mDownloadPath = dmTransferItem.mLocalPath;
            }
        }
    }
}
