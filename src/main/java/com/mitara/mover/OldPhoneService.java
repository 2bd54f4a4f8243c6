package com.mitara.mover;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.mitara.mover.backup.AppLog;
import com.mitara.mover.backup.CsvWriter;
import com.mitara.mover.backup.FileUtils;
import com.mitara.mover.backup.ManifestBuilder;
import com.mitara.mover.backup.StoragePaths;
import com.mitara.mover.manifest.BackupManifest;
import com.mitara.mover.manifest.ManifestItemGroup;
import com.mitara.mover.transfer.MoveListener;
import com.mitara.mover.transfer.ProgressListener;
import com.mitara.mover.transfer.ServerListener;
import com.mitara.mover.transfer.ServerManager;
import com.mitara.mover.transfer.StatusChecker;
import com.mitara.mover.transfer.TransferEventListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds the move on the old phone: builds the hotspot through ServerManager, answers the peer's
 * requests and runs MoveTask. Server callbacks come on SDK and worker threads; the screens hear
 * of them on the main thread.
 */
public class OldPhoneService extends Service implements ServerListener, TransferEventListener {
    private static final String TAG = "OldPhoneService";
    /** Contacts, messages and call log are written here, one file each, before they are pushed. */
    static final String COLLECT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/acme/backup/collect";

    private final Handler handler = new Handler(Looper.getMainLooper());
    ServerManager serverManager;
    /** The last manifest moved; offered again when the peer asks for more. */
    volatile BackupManifest currentManifest;
    /** Pause gate of MoveTask; its monitor wakes the task on resume. */
    final AtomicBoolean paused = new AtomicBoolean(false);
    final TransferQueue transferQueue = new TransferQueue();

    private volatile HotspotCallback hotspotCallback;
    private volatile TransferCallback transferCallback;
    private volatile MoveListener moveListener;
    private volatile String pendingError;
    private volatile ProgressListener progressListener;
    private volatile StatusChecker statusChecker;
    private volatile boolean transferFinished;
    private volatile String peerName;
    private Thread moveThread;

    /**
     * Files go one at a time: enqueue pushes a file to the peer and waits for its ack (or for a
     * reset).
     */
    class TransferQueue {
        void enqueue(int transferType, String filePath, String originalPath) throws InterruptedException {
            serverManager.requestMove(transferType, filePath, originalPath);
            serverManager.waitPreMoveTask();
        }

        /** enqueue waits for each file's ack, so nothing is left pending to drop. */
        void clear() {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        serverManager = new ServerManager();
        serverManager.setEventListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public void onDestroy() {
        stopHotspot();
        super.onDestroy();
    }

    public void setHotspotCallback(HotspotCallback callback) {
        hotspotCallback = callback;
    }

    public void setTransferCallback(TransferCallback callback) {
        transferCallback = callback;
    }

    public void setMoveListener(MoveListener listener) {
        moveListener = listener;
        // The peer's error answers the handshake, so it often comes between the QR screen leaving
        // and the transfer screen binding: it waits for the next listener.
        String error = pendingError;
        if (listener != null && error != null) {
            pendingError = null;
            onRawMessage(error);
        }
    }

    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    public void setStatusChecker(StatusChecker checker) {
        statusChecker = checker;
    }

    /**
     * convertBandwidth has no target in the SDK's start command; the hotspot is built the same
     * way either way.
     */
    public void startHotspot(boolean convertBandwidth) {
        stopMove();
        paused.set(false);
        transferFinished = false;
        peerName = null;
        serverManager.reset();
        serverManager.startHotspot(this);
    }

    public void stopHotspot() {
        stopMove();
        serverManager.destroy();
    }

    public void disconnect() {
        stopHotspot();
    }

    public void pauseTransfer() {
        paused.set(true);
    }

    public void resumeTransfer() {
        wakeMove();
        serverManager.sendResumeRequest();
    }

    public boolean isTransferFinished() {
        return transferFinished;
    }

    public String getPeerName() {
        return peerName;
    }

    private void wakeMove() {
        synchronized (paused) {
            paused.set(false);
            paused.notifyAll();
        }
    }

    private synchronized void stopMove() {
        if (moveThread != null) {
            moveThread.interrupt();
            moveThread = null;
        }
    }

    private synchronized void startMove(BackupManifest manifest) {
        stopMove();
        transferFinished = false;
        final MoveTask task = new MoveTask(this, manifest);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (progressListener != null) {
                    progressListener.onTransferStarted();
                }
            }
        });
        moveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    serverManager.sendStartRequest();
                } catch (InterruptedException e) {
                    return;
                }
                task.run();
            }
        }, "MoveTask");
        moveThread.start();
    }

    /**
     * Called by MoveTask as each item starts; the peer gets the same progress and acks it.
     */
    void notifyProgress(final long progress, final long total, final String label, final int percentage,
            final long estimatedTime) throws InterruptedException {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (progressListener != null) {
                    progressListener.onProgress(progress, total, label, percentage, estimatedTime);
                }
            }
        });
        serverManager.sendProgress(progress, total, label, percentage, estimatedTime);
    }

    /**
     * The move is finished only when every checked item of the manifest has been transferred; an
     * interrupted move leaves the rest for the next one.
     */
    void onMoveTaskFinished() {
        BackupManifest manifest = currentManifest;
        if (manifest == null) {
            return;
        }
        for (ManifestItemGroup group : manifest.getItemGroups().values()) {
            if (group.getCheckedUntransferredCount() > 0) {
                AppLog.debugWithTag(TAG, "move ended before all items were transferred");
                return;
            }
        }
        transferFinished = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (progressListener != null) {
                    progressListener.onTransferFinished();
                }
            }
        });
    }

    String collectContacts() {
        return collect(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] {
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER }, "contacts.csv");
    }

    String collectMessages() {
        return collect(StoragePaths.smsUri, StoragePaths.smsProjection, "message.csv");
    }

    String collectCallLogs() {
        return collect(CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls.NUMBER, CallLog.Calls.DATE,
                CallLog.Calls.DURATION, CallLog.Calls.TYPE }, "calllog.csv");
    }

    /**
     * Writes the provider's rows as CSV, the projection as the header line. Returns the file's
     * path, or null when the provider gives no cursor or the file can't be written.
     */
    private String collect(Uri uri, String[] projection, String fileName) {
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            AppLog.warnWithTag(TAG, "no cursor for " + uri);
            return null;
        }
        File file = new File(COLLECT_DIR, fileName);
        CsvWriter writer = null;
        try {
            FileUtils.createFile(file);
            writer = new CsvWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
            writer.writeNext(projection);
            String[] row = new String[projection.length];
            while (cursor.moveToNext()) {
                for (int i = 0; i < row.length; i++) {
                    row[i] = cursor.getString(i);
                }
                writer.writeNext(row);
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            AppLog.warnWithTag(TAG, "collect " + uri + " failed: " + e);
            return null;
        } finally {
            cursor.close();
            FileUtils.closeQuietly(writer);
        }
    }

    // ---- ServerListener ----

    @Override
    public void onSdkStopped() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (transferCallback != null) {
                    transferCallback.onSdkStopped();
                }
            }
        });
    }

    @Override
    public void onManifest(BackupManifest backupManifest) {
        startMove(backupManifest);
    }

    @Override
    public void onWifiSwitched(final boolean on) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (hotspotCallback != null) {
                    if (on) {
                        hotspotCallback.onCreatedHotspot();
                    } else {
                        hotspotCallback.onCreatedHotspotError();
                    }
                }
            }
        });
    }

    /**
     * The peer naming itself completes the handshake.
     */
    @Override
    public void onDeviceName(final String deviceName) {
        peerName = deviceName;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (transferCallback != null) {
                    transferCallback.onPeerDeviceName(deviceName);
                }
                if (moveListener != null) {
                    moveListener.onFinish();
                }
            }
        });
    }

    @Override
    public void onBackupManifestType(int manifestType) {
        BackupManifest manifest = currentManifest;
        if (manifestType != BackupManifest.MANIFEST_TYPE_TRANSFER_MORE || manifest == null) {
            manifest = new ManifestBuilder().buildManifest(manifestType == BackupManifest.MANIFEST_TYPE_FULL);
        }
        serverManager.deliverManifest(manifest);
    }

    /**
     * The peer's error message (type 20): the only one it sends tells that this phone's Android
     * is newer than its own, error 1.
     */
    @Override
    public void onRawMessage(final String msg) {
        AppLog.debugWithTag(TAG, "raw error " + msg);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (moveListener != null) {
                    moveListener.onHandshakeFailed(1, msg);
                } else {
                    pendingError = msg;
                }
            }
        });
    }

    @Override
    public void onRequestMove() {
        BackupManifest manifest = currentManifest;
        if (manifest != null) {
            startMove(manifest);
        }
    }

    @Override
    public void onUserConnected(final boolean connected) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (transferCallback != null) {
                    if (connected) {
                        transferCallback.onPeerConnected();
                    } else {
                        transferCallback.onPeerDisconnected();
                    }
                }
            }
        });
    }

    @Override
    public void onMoveItems(int items) {
        AppLog.debugWithTag(TAG, "peer moves " + items + " items");
    }

    // ---- TransferEventListener (the peer's pause, cancel and resume) ----

    @Override
    public void onPause() {
        paused.set(true);
    }

    /**
     * The peer's cancel stops the move and ends its pause; the screen goes back to waiting for its
     * next selection.
     */
    @Override
    public void onCancel() {
        stopMove();
        paused.set(false);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (moveListener != null) {
                    moveListener.onFinish();
                }
            }
        });
    }

    /**
     * Ignored while this phone's own cancel dialog holds the move paused.
     */
    @Override
    public void onResume() {
        StatusChecker checker = statusChecker;
        if (checker == null || checker.isAvailable()) {
            wakeMove();
        }
    }
}
