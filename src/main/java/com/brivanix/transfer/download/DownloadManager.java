/*
 * Manages downloads by running all work on one Handler bound to the looper of the
 * TransferSyncWorker passed in. The public entry points (addTask, submit, onDeviceStatus,
 * handleControlMessage) only post messages, and DownloadHandler dispatches them to handleCommand,
 * the load methods or the thumbnail handlers on that single thread. Rows are read from the
 * download content provider as DownloadItem objects and handed to the TransferScheduler through
 * resolveThumb, which may also queue a thumbnail fetch on the ThumbnailQueue. Changes are written
 * both to the provider and to the store so the two copies stay in step. register must be called
 * before connectivity and media-mounted broadcasts reach the shared receiver.
 */
package com.brivanix.transfer.download;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.brivanix.sdk.api.DmUserHandle;
import com.brivanix.sdk.api.DmZapyaSDK;
import com.brivanix.sdk.broadcast.DebugLog;
import com.brivanix.transfer.api.DmCompatibleFile;
import com.brivanix.transfer.api.DmDownloadTask;
import com.brivanix.transfer.api.DmTransferCmd;
import com.brivanix.transfer.api.DmTransferColumns;
import com.brivanix.transfer.api.DmTransferItem;
import com.brivanix.transfer.api.DmTransferManager;
import com.brivanix.transfer.io.ControlMessage;
import com.brivanix.transfer.io.DownloadUtils;
import com.brivanix.transfer.io.TransferQuery;
import com.brivanix.transfer.provider.TransferSyncWorker;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class DownloadManager {
    /**
     * Fetches thumbnails; its results come back to this class as message 100.
     */
    ThumbnailQueue thumbLoader;
    /**
     * Holds a copy of each task that is kept in step with the provider, and supplies the looper
     * the handler runs on.
     */
    TransferSyncWorker store;
    DownloadHandler handler;
    /**
     * Runs the actual downloads; limits start at 8 and 1 and are adjusted by message 102 or
     * suspend.
     */
    TransferScheduler queue;
    Context context;
    private ContentResolver resolver;
    ConnectivityManager connectivityManager;
    /**
     * Guards register and unregister so the receiver is added or removed only once per cycle.
     */
    private boolean registered;
    private BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(this);
    private TransferListener taskListener = new TransferEventHandler(this);
    /**
     * Set by suspend so that a later message 102 cannot overwrite the limits the caller chose.
     */
    boolean suspended;

    /**
     * Routes every message posted by this class to the manager on the store's looper, so provider,
     * store and scheduler calls never run at the same time.
     */
    static class DownloadHandler extends Handler {
        final DownloadManager manager;

        public DownloadHandler(DownloadManager manager, Looper looper) {
            super(looper);
            this.manager = manager;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // arg1 carries the sub-command that handleCommand switches on; arg2 is passed but
                // not used there.
                case 1:
                    this.manager.handleCommand(msg.arg1, msg.arg2, msg.obj);
                    break;
                // Posted by onDeviceStatus three seconds after a device reports status 1.
                case 2:
                    this.manager.loadByDevice((String) msg.obj);
                    break;
                case 3:
                    this.manager.queue.stopDevice((String) msg.obj);
                    break;
                // Reloads every task whose network rules allow it on the current connection.
                case 7:
                    this.manager.loadByNetwork(0);
                    break;
                // Rows with status 1 are read back and scheduled again.
                case 4:
                    this.manager.loadByStatus(1);
                    break;
                // 100 means the thumbnail file is ready, with arg1 as the result status; 101 asks
                // for a new fetch, and a thumbnail without a URL is dropped without being queued.
                case 100:
                case 101:
                    if (msg.what == 100) {
                        ThumbItem thumb = (ThumbItem) msg.obj;
                        DebugLog.logError("DmDownloadManager", "thumb done " + thumb.url + msg.arg1);
                        this.manager.handleThumb(msg.arg1, thumb);
                        break;
                    } else {
                        ThumbItem thumb = (ThumbItem) msg.obj;
                        DebugLog.logError("DmDownloadManager", "thumb new " + thumb.url);
                        if (thumb.url != null) {
                            this.manager.thumbLoader.enqueue(thumb);
                            break;
                        }
                    }
                    break;
                // Picks the scheduler limits from the core count, so 4 or more cores give (8, 1)
                // and 2 cores give (4, 1); it does nothing once suspend has run.
                case 102:
                    if (!this.manager.suspended) {
                        if (this.manager.countCpuCores() >= 4) {
                            this.manager.queue.setLimits(8, 1);
                            return;
                        } else {
                            this.manager.queue.setLimits(4, 1);
                            return;
                        }
                    }
                    return;
            }
        }
    }

    /**
     * The queue and thumbnail loader are built before the handler, because the handler's messages
     * reach into both. Message 102 is posted last, so the limits are set on the store's thread
     * after construction.
     */
    public DownloadManager(TransferSyncWorker store) {
        this.store = store;
        this.context = DmZapyaSDK.getContext();
        this.resolver = this.context.getContentResolver();
        this.connectivityManager = (ConnectivityManager) this.context.getSystemService("connectivity");
        this.queue = new TransferScheduler(this.context, this.taskListener, 8, 1);
        this.queue.setStore(this.store);
        this.thumbLoader = new ThumbnailQueue(this.context, this.taskListener, 8);
        this.handler = new DownloadHandler(this, store.getLooper());
        sendMessage(102, 0, 0, null, false);
    }

    /**
     * Returns the first row at the URI as a DownloadItem, or null when the query fails, returns no
     * rows, or building the item throws (the exception is logged). The cursor is closed in every
     * case.
     */
    private DownloadItem queryItem(Uri uri) {
        Cursor cursor = this.resolver.query(uri, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return new DownloadItem(this.context, cursor, DmTransferColumns.fromCursor(cursor));
                }
            } catch (Exception e) {
                DebugLog.logDebug("DmDownloadManager", e.toString());
            } finally {
                cursor.close();
            }
        } else {
            DebugLog.logError("DmDownloadManager", "query = null");
        }
        return null;
    }

    /**
     * Unlike sendMessage, this builds a new Message rather than obtaining one from the handler,
     * and delivers it after the given delay.
     */
    void sendDelayed(int what, int arg1, int arg2, Object obj, long millis) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = obj;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        this.handler.sendMessageDelayed(msg, millis);
    }

    /**
     * Finds the first row on the network constant NETWORK_ZAPYA for this device and key whose
     * status is not STATUS_SUCCESS. Exceptions from building the item are not caught here, though
     * the cursor is still closed.
     */
    private DownloadItem findItem(String device, String key) {
        Cursor cursor = this.resolver.query(DmTransferManager.DOWNLOAD_CONTENT_URI, null, "net=? AND device=? AND _key=? AND status!=?", new String[]{String.valueOf(DmTransferManager.NETWORK_ZAPYA), device, key, String.valueOf(DmTransferManager.STATUS_SUCCESS)}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return new DownloadItem(this.context, cursor, DmTransferColumns.fromCursor(cursor));
                }
            } finally {
                cursor.close();
            }
        } else {
            DebugLog.logError("DmDownloadManager", "query = null");
        }
        return null;
    }

    /**
     * isFront lets a command jump ahead of work that is already queued, for example a pause
     * submitted while a long reload is pending.
     */
    void sendMessage(int what, int arg1, int arg2, Object param, boolean isFront) {
        Message msg = this.handler.obtainMessage();
        msg.what = what;
        msg.obj = param;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        if (isFront) {
            this.handler.sendMessageAtFrontOfQueue(msg);
        } else {
            this.handler.sendMessage(msg);
        }
    }

    /**
     * Counts the entries in the kernel's CPU directory that CpuDirFilter accepts; if anything
     * throws, the default of 1 is kept, which leads message 102 to pick the (4, 1) limits.
     */
    final int countCpuCores() {
        int cores = 1;
        try {
            cores = DmCompatibleFile.fromPath("/sys/devices/system/cpu/").listFiles(new CpuDirFilter(this)).length;
        } catch (Exception e) {
        }
        return cores;
    }

    /**
     * One receiver gets two filters: connectivity changes, and media-mounted events, which need
     * the file scheme to match because those intents carry a file: URI.
     */
    public synchronized void register() {
        if (!this.registered) {
            IntentFilter intent = new IntentFilter();
            intent.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            this.context.registerReceiver(this.connectivityReceiver, intent);
            IntentFilter media = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
            media.addDataScheme("file");
            this.context.registerReceiver(this.connectivityReceiver, media);
            this.registered = true;
        }
    }

    /**
     * Carries out one sub-command on the handler thread, and is also called directly with 5 by the
     * load methods. Commands from submit report back through notifyDone; cases 3 and 4 break out
     * of the switch into the shared delete code after it.
     */
    final void handleCommand(int cmd, int unused, Object param) {
        DmTransferCmd tCmd;
        // 0: only temp data of unfinished items is deleted, 1: downloaded files are deleted too
        int deleteMode;
        switch (cmd) {
            // The task's listener gets the row id and URI, or -1 and null when nothing could be
            // inserted or found. Items waiting for user confirmation are stored but not scheduled.
            case 0: {
                DmDownloadTask task = (DmDownloadTask) param;
                DownloadItem item = insertOrFindTask(task);
                if (item != null) {
                    task.doListener(item._id, item.contentUri);
                    if (item.mStatus != DmTransferManager.STATUS_WAITING_USER_CONFIRM) {
                        resolveThumb(item);
                    }
                    return;
                }
                task.doListener(-1, null);
                return;
            }
            // Only the first id is acted on. If the scheduler did not hold it, the row is marked
            // STATUS_PAUSED_BY_APP in both the provider and the store, unless it had already
            // succeeded. When the scheduler returns an item, nothing is written here.
            case 1: {
                tCmd = (DmTransferCmd) param;
                if (tCmd.ids == null) {
                    notifyDone(tCmd);
                    return;
                }
                if (queue.cancelById(tCmd.ids[0]) == null) {
                    Uri uri = ContentUris.withAppendedId(DmTransferManager.DOWNLOAD_CONTENT_URI, tCmd.ids[0]);
                    DownloadItem downloadItem = queryItem(uri);
                    if (downloadItem != null && downloadItem.mStatus != DmTransferManager.STATUS_SUCCESS) {
                        ContentValues values = new ContentValues();
                        values.put("status", Integer.valueOf(DmTransferManager.STATUS_PAUSED_BY_APP));
                        this.resolver.update(uri, values, null, null);
                        store.updateTask(tCmd.ids[0], values);
                    }
                }
                notifyDone(tCmd);
                return;
            }
            // Re-reads the first id's row and reschedules it through resolveThumb unless it has
            // already succeeded.
            case 2: {
                tCmd = (DmTransferCmd) param;
                if (tCmd.ids == null) {
                    notifyDone(tCmd);
                    return;
                }
                Uri uri = ContentUris.withAppendedId(DmTransferManager.DOWNLOAD_CONTENT_URI, tCmd.ids[0]);
                DownloadItem downloadItem = queryItem(uri);
                if (downloadItem != null && downloadItem.mStatus != DmTransferManager.STATUS_SUCCESS) {
                    resolveThumb(downloadItem);
                }
                notifyDone(tCmd);
                return;
            }
            // Delete mode 0 clears only temp data and skips rows with status 0; mode 1 also
            // deletes the files and covers every row.
            case 3:
                deleteMode = 0;
                break;
            case 4:
                deleteMode = 1;
                break;
            case 5:
                resolveThumb((DownloadItem) param);
                return;
            // A cancel requested by the remote device. A task the scheduler was holding is removed
            // from it. Otherwise the unfinished row is looked up and its temp data deleted. In
            // either case the row is then removed from both the provider and the store.
            case 8: {
                ControlMessage msg = (ControlMessage) param;
                DownloadItem item = queue.cancelByDeviceAndKey(msg.getDevice(), msg.getKey());
                if (item == null) {
                    item = findItem(msg.getDevice(), msg.getKey());
                    if (item != null) {
                        item.deleteTemp();
                    }
                }
                if (item != null) {
                    Uri uri = ContentUris.withAppendedId(DmTransferManager.DOWNLOAD_CONTENT_URI, item._id);
                    resolver.delete(uri, null, null);
                    store.deleteTask(item._id);
                }
                return;
            }
            // Lets the task use any network. It is rescheduled only when some network is active
            // and the scheduler does not already hold it, so a running task is not added twice.
            case 9: {
                tCmd = (DmTransferCmd) param;
                int id = tCmd.ids[0];
                Uri updateUri = ContentUris.withAppendedId(DmTransferManager.DOWNLOAD_CONTENT_URI, id);
                ContentValues values = new ContentValues();
                values.put("net", Integer.valueOf(DmTransferManager.NETWORK_ANY));
                this.resolver.update(updateUri, values, null, null);
                this.store.updateTask(id, values);
                if (this.connectivityManager.getActiveNetworkInfo() != null && !this.queue.containsId(id)) {
                    DownloadItem item = queryItem(updateUri);
                    if (item != null && item.mStatus != DmTransferManager.STATUS_SUCCESS) {
                        resolveThumb(item);
                    }
                }
                notifyDone(tCmd);
                return;
            }
            // Restricts the task to Wi-Fi in the provider and the store; unlike case 9, this never
            // schedules anything.
            case 10: {
                tCmd = (DmTransferCmd) param;
                int id = tCmd.ids[0];
                Uri uri = ContentUris.withAppendedId(DmTransferManager.DOWNLOAD_CONTENT_URI, id);
                ContentValues values = new ContentValues();
                values.put("net", Integer.valueOf(DmTransferManager.NETWORK_WIFI));
                this.resolver.update(uri, values, null, null);
                this.store.updateTask(id, values);
                NetworkInfo info = this.connectivityManager.getActiveNetworkInfo();
                // The running task is told about its new net value only while the device is on
                // mobile data.
                if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    this.queue.updateNetwork(id, DmTransferManager.NETWORK_WIFI);
                }
                notifyDone(tCmd);
                return;
            }
            // cmd 6 cancels a cloud category in the scheduler and cmd 7 removes a cloud device's
            // tasks; any other cmd only notifies the listener.
            case 11: {
                tCmd = (DmTransferCmd) param;
                if (tCmd.cmd == 6) {
                    this.queue.cancelCloudCategory(tCmd.paramString);
                } else if (tCmd.cmd == 7) {
                    removeCloudDevice(tCmd.paramString);
                }
                notifyDone(tCmd);
                return;
            }
            // An unknown sub-command returns without calling the listener.
            default:
                return;
        }
        // Shared delete path. Each id is first removed from the scheduler. Ids the scheduler did
        // not hold are collected and read back from the provider so their data can be cleared
        // there.
        tCmd = (DmTransferCmd) param;
        if (tCmd.ids != null) {
            int[] ids = tCmd.ids;
            Set<Integer> failedIds = new HashSet<>();
            for (int id : ids) {
                DownloadItem item = this.queue.removeById(id);
                if (item == null) {
                    failedIds.add(Integer.valueOf(id));
                }
                // The sender is notified with command 2 only when isZapyaNetwork returns
                // true and the status is not 0.
                if (item != null && item.isZapyaNetwork() && item.mStatus != DmTransferManager.STATUS_SUCCESS) {
                    DmZapyaSDK sdk = DmZapyaSDK.getWeakInstance();
                    if (sdk != null) {
                        ControlMessage msg = new ControlMessage(1);
                        msg.setCommand(2, DmZapyaSDK.getDeviceId(), item.key);
                        msg.setTitle(item.mTitle);
                        sdk.sendMessage(msg.toJson(), item.mDevice);
                    }
                }
            }
            // The collected ids are split by DownloadUtils.chunkQuotedValues, given 100, into
            // parts placed inside IN(...), so each query stays bounded however many ids arrive.
            if (failedIds.size() > 0) {
                for (String part : DownloadUtils.chunkQuotedValues(failedIds, 100)) {
                    String selection;
                    if (deleteMode == 0) {
                        selection = "status!=0 AND _id IN(" + part + ")";
                    } else {
                        selection = "_id IN(" + part + ")";
                    }
                    Cursor cursor = this.resolver.query(DmTransferManager.DOWNLOAD_CONTENT_URI, null, selection, null, null);
                    if (cursor != null) {
                        try {
                            DmTransferColumns columns = DmTransferColumns.fromCursor(cursor);
                            cursor.moveToFirst();
                            while (!cursor.isAfterLast()) {
                                DownloadItem item = new DownloadItem(this.context, cursor, columns);
                                // Mode 0 keeps a finished file and clears only temp data; mode 1
                                // removes the downloaded file as well.
                                if (deleteMode == 0) {
                                    item.deleteTemp();
                                } else {
                                    item.deleteFile();
                                }
                                if (item != null && item.isZapyaNetwork() && item.mStatus != DmTransferManager.STATUS_SUCCESS) {
                                    DmZapyaSDK sdk = DmZapyaSDK.getWeakInstance();
                                    if (sdk != null) {
                                        ControlMessage msg = new ControlMessage(1);
                                        msg.setCommand(2, DmZapyaSDK.getDeviceId(), item.key);
                                        msg.setTitle(item.mTitle);
                                        sdk.sendMessage(msg.toJson(), item.mDevice);
                                    }
                                }
                                cursor.moveToNext();
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                }
            }
            // Every id's row is deleted whether or not the scheduler held it, and even in mode 0
            // for rows skipped above; failedIds is reused here to hold all the ids.
            if (ids.length > 0) {
                failedIds.clear();
                for (int id : ids) {
                    failedIds.add(Integer.valueOf(id));
                }
                for (String part : DownloadUtils.chunkQuotedValues(failedIds, 100)) {
                    String selection = "_id IN(" + part + ")";
                    this.resolver.delete(DmTransferManager.DOWNLOAD_CONTENT_URI, selection, null);
                }
            }
            this.store.deleteTasks(ids);
            notifyDone(tCmd);
            return;
        }
        // A delete without ids only reports completion.
        notifyDone(tCmd);
    }

    /**
     * Handles a task that stopped with the given type. Every type except 20 sends command 3 with
     * the item's status to the item's device, and type 0 also attaches the MD5 digest. The
     * scheduler always finishes the item first, and some types are then re-added.
     */
    void dispatchItem(int type, DownloadItem item) {
        if (type != 20) {
            DmZapyaSDK sdk = DmZapyaSDK.getWeakInstance();
            if (sdk != null) {
                ControlMessage msg = new ControlMessage(1);
                msg.setCommandWithParam(3, DmZapyaSDK.getDeviceId(), item.key, item.mStatus);
                switch (type) {
                    case 0:
                        msg.payload = item.md5Hex;
                        break;
                }
                sdk.sendMessage(msg.toJson(), item.mDevice);
            }
        }
        switch (type) {
            case 0:
                queue.finishTask(item);
                return;
            case 1:
                queue.finishTask(item);
                // Type 1 is re-added only while the storage for its local path is available;
                // otherwise it just stays finished.
                if (DownloadUtils.isStorageAvailable(item.mLocalPath)) {
                    queue.addTask(item);
                    return;
                }
                return;
            // Types 10 to 12 are passed to retryItem as the status, which decides whether the
            // current network allows a retry.
            case 10:
            case 11:
            case 12:
                queue.finishTask(item);
                retryItem(type, item);
                return;
            default:
                queue.finishTask(item);
                return;
        }
    }

    /**
     * Releases the thumbnail from the loader whatever the status. Only status 0 records the path:
     * every task sharing the thumbnail gets thumbcache and thumbflag 1 written to the provider and
     * the store, and its in-memory path updated.
     */
    private void handleThumb(int status, ThumbItem thumb) {
        this.thumbLoader.onDownloadFinished(thumb);
        switch (status) {
            case 0:
                if (status == 0) {
                    for (DownloadItem item : thumb.tasks) {
                        item.mThumbPath = thumb.localPath;
                        ContentValues values = new ContentValues();
                        values.put("thumbcache", thumb.localPath);
                        values.put("thumbflag", Integer.valueOf(1));
                        this.resolver.update(item.getContentUri(), values, null, null);
                        this.store.updateTask(item._id, values);
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Schedules the item, first arranging its thumbnail. If the thumbnail file already exists, the
     * item is queued at once. Otherwise, for dir flag 0 or 2 with thumbflag 0 and both URL and
     * path set, a ThumbItem is posted. It goes as message 100 when the file is present, recording
     * it without a fetch, or as 101 to fetch it. The item is queued either way.
     */
    private void resolveThumb(DownloadItem item) {
        if (item.mThumbPath != null && item.mThumbPath.length() > 0 && DmCompatibleFile.fromPath(item.mThumbPath).exists()) {
            queue.addTask(item);
            return;
        }
        if ((item.mDirFlag == 0 || item.mDirFlag == 2) && item.thumbFlag == 0 && item.mThumbUrl != null && item.mThumbPath != null) {
            ThumbItem thumb = new ThumbItem();
            thumb.localPath = item.mThumbPath;
            thumb.url = item.mThumbUrl;
            thumb.network = item.mNetwork;
            File localFile = DmCompatibleFile.fromPath(thumb.localPath);
            thumb.tasks.add(item);
            if (localFile.exists()) {
                postMessage(100, 0, thumb);
            } else {
                postMessage(101, 0, thumb);
            }
        }
        queue.addTask(item);
    }

    /**
     * Always reports success; commands sent without a listener complete silently.
     */
    private void notifyDone(DmTransferCmd tCmd) {
        if (tCmd.listener != null) {
            tCmd.listener.done(tCmd, true);
        }
    }

    /**
     * Removes from the scheduler, and clears the temp data of, every row with cloud 1 for this
     * device. Only the store's copies are deleted, through deleteTasks; this method issues no
     * provider delete. ids stays null when no rows match.
     */
    private void removeCloudDevice(String uid) {
        int[] ids = null;
        Cursor cursor = resolver.query(DmTransferManager.DOWNLOAD_CONTENT_URI, null, "cloud=? AND device=?", new String[]{String.valueOf(1), uid}, null);
        if (cursor != null) {
            try {
                DmTransferItem item;
                DmTransferColumns columns = DmTransferColumns.fromCursor(cursor);
                if (cursor.getCount() > 0) {
                    ids = new int[cursor.getCount()];
                }

                int idx = 0;
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    item = new DmTransferItem(cursor, columns);
                    ids[idx] = item._id;
                    this.queue.removeById(item._id);
                    item.deleteTemp();
                    idx++;
                }
            } finally {
                cursor.close();
            }
        }
        if (ids != null) {
            this.store.deleteTasks(ids);
        }
    }

    /**
     * Reuses an unfinished row with the same URL when one exists. If that row is not pending,
     * running or waiting for confirmation, it is reset to pending and given the new net value when
     * the task has one. Otherwise a new row is inserted; for network 0 with no name, the name and
     * user id come from the user found by the task's owner. The row is then read back, and only
     * new rows are passed to store.activateTask. A null cursor counts as no match.
     */
    private DownloadItem insertOrFindTask(DmDownloadTask task) {
        DownloadItem item = null;
        Uri uri;
        ContentValues values = task.toContentValues();
        long taskId;
        Cursor cursor = this.resolver.query(DmTransferManager.DOWNLOAD_CONTENT_URI, new String[]{"_id", "status"}, "url=? AND status!=?", new String[]{values.getAsString("url"), String.valueOf(DmTransferManager.STATUS_SUCCESS)}, null);

        try {
            int count = cursor != null ? cursor.getCount() : 0;
            if (count > 0) {
                if (DmZapyaSDK.debugMode) {
                    DebugLog.logDebug("DmDownloadManager", "same task found");
                }
                cursor.moveToFirst();
                taskId = cursor.getLong(0);
                int status = cursor.getInt(1);
                uri = ContentUris.withAppendedId(DmTransferManager.DOWNLOAD_CONTENT_URI, taskId);
                if (status != DmTransferManager.STATUS_PENDING && status != DmTransferManager.STATUS_RUNNING && status != DmTransferManager.STATUS_WAITING_USER_CONFIRM) {
                    ContentValues newValues = new ContentValues();
                    newValues.put("status", Integer.valueOf(DmTransferManager.STATUS_PENDING));
                    if (values.containsKey("net")) {
                        newValues.put("net", values.getAsInteger("net"));
                    }
                    resolver.update(uri, newValues, null, null);
                }
            } else {
                uri = null;
                taskId = -1;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (taskId == -1) {
            if (DmZapyaSDK.debugMode) {
                DebugLog.logDebug("DmDownloadManager", "same task not found");
            }
            if (task.getNetwork() == 0 && (!values.containsKey("name") || TextUtils.isEmpty(values.getAsString("name")))) {
                DmUserHandle user = DownloadUtils.findUserByImei(task.getOwner());
                if (user != null) {
                    if (user.getZapyaUserId() != null) {
                        values.put("userid", user.getZapyaUserId());
                    }
                    values.put("name", user.getUserProfile().getDisplayName());
                }
            }
            uri = resolver.insert(DmTransferManager.DOWNLOAD_CONTENT_URI, values);
        }
        if (uri != null) {
            item = queryItem(uri);
            if (taskId == -1) {
                store.activateTask(item);
            }
            if (DmZapyaSDK.debugMode) {
                DebugLog.logDebug("DmDownloadManager", "task insert success");
            }
        } else if (DmZapyaSDK.debugMode) {
            DebugLog.logDebug("DmDownloadManager", "task insert failed");
        }
        return item;
    }

    /**
     * Each matching row goes through handleCommand 5 directly, in the order set by orderBy, rather
     * than through extra messages.
     */
    private void loadByStatus(int status) {
        TransferQuery transferQuery = new TransferQuery();
        transferQuery.setStatus(status);
        transferQuery.orderBy(1, 1);
        Cursor cursor = transferQuery.query(this.resolver, null, DmTransferManager.DOWNLOAD_CONTENT_URI);
        if (cursor != null) {
            try {
                DmTransferColumns columns = DmTransferColumns.fromCursor(cursor);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    handleCommand(5, 0, new DownloadItem(this.context, cursor, columns));
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Always queues at the back with arg2 0; resolveThumb relies on this so the thumbnail work
     * runs after the current command finishes.
     */
    final void postMessage(int what, int arg1, Object object) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = object;
        msg.arg1 = arg1;
        msg.arg2 = 0;
        this.handler.sendMessage(msg);
    }

    /**
     * For example, status 11 on mobile data is not re-added, while status 10 on mobile data is
     * re-added. An item that is not re-added stays finished until a later reload picks it up.
     */
    private void retryItem(int status, DownloadItem item) {
        // When isZapyaNetwork returns true, the item is retried only if its device is
        // still known.
        if (item.isZapyaNetwork()) {
            if (DownloadUtils.findUserByImei(item.mDevice) != null) {
                queue.addTask(item);
                return;
            }
            return;
        }
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // Nothing is retried on Wi-Fi while isInZapyaNetwork() is true. Status 11 is retried only
        // on Wi-Fi, status 10 on any network that passes this check, and 12 never.
        if (info != null && (info.getType() != ConnectivityManager.TYPE_WIFI || !DownloadUtils.isInZapyaNetwork())) {
            if (status == DmTransferManager.STATUS_WAITTING_WIFI) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    queue.addTask(item);
                }
            } else if (status == DmTransferManager.STATUS_WAITTING_NETWORK) {
                queue.addTask(item);
            }
        }
    }

    /**
     * The parameter is unused. The guard matches retryItem's, and the net mask is 6 on Wi-Fi and 4
     * on other connections, so Wi-Fi picks up a wider set of rows. A failure reading the active
     * network is treated as having no network.
     */
    private void loadByNetwork(int what) {
        NetworkInfo info;
        try {
            info = this.connectivityManager.getActiveNetworkInfo();
        } catch (Exception e) {
            info = null;
        }
        if (info != null && (info.getType() != ConnectivityManager.TYPE_WIFI || !DownloadUtils.isInZapyaNetwork())) {
            int mask = 4;
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                mask = 6;
            }
            TransferQuery transferQuery = new TransferQuery();
            transferQuery.setTypeMask(19);
            transferQuery.setNetMask(mask);
            transferQuery.orderBy(1, 1);
            transferQuery.addCloudId(0);
            transferQuery.addCloudId(1);
            transferQuery.addCloudId(4);
            Cursor cursor = transferQuery.query(this.resolver, null, DmTransferManager.DOWNLOAD_CONTENT_URI);
            if (cursor != null) {
                try {
                    DmTransferColumns columns = DmTransferColumns.fromCursor(cursor);
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        handleCommand(5, 0, new DownloadItem(this.context, cursor, columns));
                        cursor.moveToNext();
                    }
                } finally {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Only type 0 messages with command 2 are handled; they go to the handler as sub-command 8 so
     * the cancel runs on the store's thread.
     */
    public void handleControlMessage(ControlMessage message) {
        if (message != null && message.getType() == 0) {
            switch (message.getCmd()) {
                case 2:
                    sendMessage(1, 8, 0, message, false);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Reloads tasks for a device that has just come online, limited by type mask 3 and net mask 1,
     * and schedules each through handleCommand 5.
     */
    private void loadByDevice(String uid) {
        TransferQuery transferQuery = new TransferQuery();
        transferQuery.setTypeMask(3);
        transferQuery.setDeviceId(uid);
        transferQuery.orderBy(1, 1);
        transferQuery.setNetMask(1);
        Cursor cursor = transferQuery.query(this.resolver, null, DmTransferManager.DOWNLOAD_CONTENT_URI);
        if (cursor != null) {
            try {
                DmTransferColumns columns = DmTransferColumns.fromCursor(cursor);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    handleCommand(5, 0, new DownloadItem(this.context, cursor, columns));
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Clears the scheduler and the thumbnail queue before dropping the receiver; one unregister
     * call removes both filters added by register, and any exception from it is ignored.
     */
    public synchronized void unregister() {
        if (this.registered) {
            this.registered = false;
            this.queue.clearAll();
            this.thumbLoader.clear();
            try {
                this.context.unregisterReceiver(this.connectivityReceiver);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sets the limits immediately on the caller's thread and blocks message 102 from changing them
     * later; nothing here clears the flag.
     */
    public void suspend(int maxTasks, int maxPendingTasks) {
        this.suspended = true;
        this.queue.setLimits(maxTasks, maxPendingTasks);
    }

    /**
     * Maps cmd.cmd to a sub-command: 1 to 1, 0 to 2, 2 to 3, 3 to 4, 4 to 9, 5 to 10, and anything
     * else to 11.
     */
    public void submit(DmTransferCmd cmd, boolean front) {
        if (1 == cmd.cmd) {
            sendMessage(1, 1, 0, cmd, front);
        } else if (cmd.cmd == 0) {
            sendMessage(1, 2, 0, cmd, front);
        } else if (2 == cmd.cmd) {
            sendMessage(1, 3, 0, cmd, front);
        } else if (3 == cmd.cmd) {
            sendMessage(1, 4, 0, cmd, front);
        } else if (4 == cmd.cmd) {
            sendMessage(1, 9, 0, cmd, front);
        } else if (5 == cmd.cmd) {
            sendMessage(1, 10, 0, cmd, front);
        } else {
            sendMessage(1, 11, 0, cmd, front);
        }
    }

    /**
     * Status 1 reloads the device's tasks after 3000 ms; status 2 stops them at once; other
     * statuses are ignored.
     */
    public void onDeviceStatus(String device, int status) {
        if (status == 1) {
            sendDelayed(2, 0, 0, device, 3000L);
        } else if (status == 2) {
            sendMessage(3, 0, 0, device, false);
        }
    }

    /**
     * Only validation runs on the caller's thread. Returning true means the task was queued, and
     * the resulting row id reaches the task's listener later through handleCommand case 0.
     */
    public boolean addTask(DmDownloadTask task) {
        if (DmZapyaSDK.debugMode) {
            DebugLog.logDebug("DmDownloadManager", "download task");
        }
        if (task == null || !task.check()) {
            if (DmZapyaSDK.debugMode && task != null) {
                DebugLog.logDebug("DmDownloadManager", "task check fail : " + task.toString());
            }
            return false;
        }
        sendMessage(1, 0, 0, task, false);
        return true;
    }
}
