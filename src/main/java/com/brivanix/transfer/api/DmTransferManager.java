/*
 * Acts as the process-wide entry point for peer file transfers. It defines the column, status and
 * flag constants shared with the transfer content provider, and builds that provider's URIs from
 * the package name in init(). The single instance from getInstance() owns a DownloadManager and an
 * UploadManager that share one TransferSyncWorker store; listeners and observers attach to that
 * store. start() registers a receiver that routes SDK broadcasts to both managers, and the push
 * methods turn messages into a JSON array handed to the SDK's pushFiles. init() must run before
 * any URI-based call, since every URI is Uri.EMPTY until then.
 */
package com.brivanix.transfer.api;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.text.TextUtils;

import com.brivanix.sdk.api.DmConnectionState;
import com.brivanix.sdk.api.DmUserHandle;
import com.brivanix.sdk.api.DmZapyaSDK;
import com.brivanix.sdk.broadcast.BroadcastDispatcher;
import com.brivanix.sdk.broadcast.DebugLog;
import com.brivanix.sdk.connection.PortConfig;
import com.brivanix.transfer.download.DownloadManager;
import com.brivanix.transfer.io.ControlMessage;
import com.brivanix.transfer.upload.UploadManager;
import com.brivanix.transfer.upload.PeerPush;
import com.brivanix.transfer.provider.CidQueries;
import com.brivanix.transfer.provider.TransferSyncWorker;

import java.io.File;
import java.util.List;

import org.json.JSONArray;

public class DmTransferManager {

    /**
     * SET, WITHOUT_NOTIFY and NEED_NOTIFY use separate bits (1, 2, 4), so they can be OR-ed into
     * one value; CLEAR is 0.
     */
    public static final int CLOUD_FLAG_CLEAR = 0;
    public static final int CLOUD_FLAG_SET = 1;
    public static final int CLOUD_FLAG_WITHOUT_NOTIFY = 2;
    public static final int CLOUD_FLAG_NEED_NOTIFY = 4;
    
    /**
     * Several constants name the same column string, e.g. COLUMN_ID, COLUMN_MSG_ID and
     * COLUMN_UP_ID are all "_id", so a cursor lookup by any of them finds the same column.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_CURRENT_BYTES = "currentbytes";
    public static final String COLUMN_TOTAL_BYTES = "totalbytes";
    public static final String COLUMN_PRIORITY = "priority";
    public static final String COLUMN_THUMBPATH = "thumbcache";
    public static final String COLUMN_LOCALPATH = "path";
    public static final String COLUMN_MD5 = "md5";
    public static final String COLUMN_NETWORK = "net";
    public static final String COLUMN_OPPOSIDE_NAME = "name";
    public static final String COLUMN_OPPOSIDE_DEVICE = "device";
    public static final String COLUMN_OPPOSIDE_USERID = "userid";
    public static final String COLUMN_KEY = "_key";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_FILE_TITLE = "title";
    public static final String COLUMN_DIRECTION = "direction";
    public static final String COLUMN_DIR_FLAG = "isdir";
    public static final String COLUMN_ELAPSE_TIME = "elapse";
    public static final String COLUMN_THUMBURL = "thumb";
    public static final String COLUMN_CREATE_TIME = "createtime";
    public static final String COLUMN_MSG_ID = "_id";
    public static final String COLUMN_MSG_TYPE = "type";
    public static final String COLUMN_MSG_START_TIME = "stime";
    public static final String COLUMN_MSG_END_TIME = "etime";
    public static final String COLUMN_MSG_PATH = "path";
    public static final String COLUMN_MSG_BODY = "body";
    public static final String COLUMN_MSG_STATUS = "status";
    public static final String COLUMN_MSG_CTIME = "ctime";
    public static final String COLUMN_APK_INFO = "apkinfo";
    public static final String COLUMN_TRAFFIC_TIME = "time";
    public static final String COLUMN_TRAFFIC_WIFI_RX = "w_rx";
    public static final String COLUMN_TRAFFIC_WIFI_TX = "w_tx";
    public static final String COLUMN_TRAFFIC_MOBILE_RX = "m_rx";
    public static final String COLUMN_TRAFFIC_MOBILE_TX = "m_tx";
    public static final String COLUMN_TRAFFIC_HOTSPOT_RX = "h_rx";
    public static final String COLUMN_TRAFFIC_HOTSPOT_TX = "h_tx";
    public static final String COLUMN_ADVERT_POSITION = "advert";
    public static final String COLUMN_IM_FLAG = "imflag";
    public static final String COLUMN_CATEGORY = "category";
    public static final String COLUMN_LOCAL_USER_ID = "exc_cat";
    public static final String COLUMN_RECEIVER_UID = "rece_uid";
    public static final String COLUMN_RECEIVER_ZID = "rece_zid";
    public static final String COLUMN_RECEIVER_ZV = "rece_zv";
    public static final String COLUMN_EXCHANGE_CATEGORY = "exc_cat";
    public static final String COLUMN_CHANNEL_REWRITE = "crew";
    public static final String COLUMN_TRAFFIC_DETAIL_DEVICE = "device";
    public static final String COLUMN_TRAFFIC_DETAIL_TIMES = "times";
    public static final String COLUMN_TRAFFIC_DETAIL_COMPLETE_TIMES = "stimes";
    public static final String COLUMN_DIR_CURRENT_FILE_DISCARD = "fileseq";
    public static final String COLUMN_DIR_CURRENT_FILE_INT = "fileseq_int";
    public static final String COLUMN_CONTACT_JSON = "fileseq_currentbytes";
    public static final String COLUMN_DIR_CURRENT_FILE_CURRENT_BYTES = "fileseq_currentbytes";
    public static final String COLUMN_DIR_BATCH_TOTAL = "bat_total";
    public static final String COLUMN_DIR_BATCH_CATEGORY = "bat_cat";
    public static final String COLUMN_LOG_KEY = "logkey";
    public static final String COLUMN_LOG_STATUS = "logstatus";
    public static final String COLUMN_SENDER_UID = "owner_uid";
    public static final String COLUMN_SENDER_ZID = "owner_zid";
    public static final String COLUMN_SENDER_ZV = "owner_zv";
    public static final String COLUMN_THUMB_FLAG = "thumbflag";
    /**
     * Shares the "priority" column with COLUMN_PRIORITY; OPEN_FLAG_SET (2) sits beside
     * PRIORITY_NORMAL (0) and PRIORITY_HIGH (1) in the same column.
     */
    public static final String COLUMN_OPEN_FLAG = "priority";
    public static final String COLUMN_CLOUD_FLAG = "cloud";
    public static final String COLUMN_UP_ID = "_id";
    public static final String COLUMN_UP_URL = "cloud_url";
    public static final String COLUMN_UP_CREATE_TIME = "ctime";
    public static final String COLUMN_UP_STATUS = "status";
    public static final String COLUMN_UP_EXPIRE = "expire";
    public static final String COLUMN_UP_SIZE = "fsize";
    public static final String COLUMN_UP_PATH = "path";
    public static final String COLUMN_UP_MD5 = "md5";
    public static final String COLUMN_UP_MD5_HEADER = "md5_h";
    public static final String COLUMN_UP_KEY = "key";
    public static final String COLUMN_UP_FINISH_TIME = "ftime";
    public static final String COLUMN_UP_PROGRESS = "prog";
    public static final String COLUMN_UP_NAME = "name";
    public static final String COLUMN_UP_ETAG = "etag";
    public static final String COLUMN_UP_RECORDER = "recorder";
    
    public static final int NETWORK_ZAPYA = 0;
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_ANY = 2;

    public static final int DIR_FLAG_FILE = 0;
    public static final int DIR_FLAG_DIR = 1;
    public static final int DIR_FLAG_BATCH = 2;

    public static final int DIRECTION_DOWNLOAD = 0;
    public static final int DIRECTION_UPLOAD = 1;
    public static final int DIRECTION_UPLOAD_CLOUD = 3;

    /**
     * 0 is success, 1 to 6 are errors, 7 to 12 are paused, pending, running and waiting states,
     * and 20 and 21 are cancel and waiting for user confirmation.
     */
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_DEVICE_NOT_FOUND_ERROR = 1;
    public static final int STATUS_INSUFFICIENT_SPACE_ERROR = 2;
    public static final int STATUS_FILE_ERROR = 3;
    public static final int STATUS_HTTP_DATA_ERROR = 4;
    public static final int STATUS_HTTP_RESPONSE_ERROR = 5;
    public static final int STATUS_UNKNOWN_ERROR = 6;
    public static final int STATUS_PAUSED_BY_APP = 7;
    public static final int STATUS_PENDING = 8;
    public static final int STATUS_RUNNING = 9;
    public static final int STATUS_WAITTING_NETWORK = 10;
    public static final int STATUS_WAITTING_WIFI = 11;
    public static final int STATUS_WAITTING_USER = 12;
    public static final int STATUS_CANCEL = 20;
    public static final int STATUS_WAITING_USER_CONFIRM = 21;
    
    public static final int MSG_STATUS_UNPROCESSED = 0;
    public static final int MSG_STATUS_PROCESSED = 1;
    public static final int MSG_STATUS_READED = 2;

    public static final int PRIORITY_NORMAL = 0;
    public static final int PRIORITY_HIGH = 1;
    public static final int OPEN_FLAG_SET = 2;

    public static final int IM_FLAG_INIT = 0;
    public static final int IM_FLAG_FAILED = 1;
    public static final int IM_FLAG_SUC = 2;

    public static final int THUMB_FLAG_EMPTY = 0;
    public static final int THUMB_FLAG_DONE = 1;
    
    public static final int LOGS_STATUS_DELETE = 1;
    public static final int LOGS_STATUS_UPLOAD = 2;

    /**
     * Written only through setLocalAvatarPath, which also refreshes the SDK avatar etag from this
     * file.
     */
    private static String localAvatarPath;

    public static String selfApkPath;
    /**
     * Stays 0 until setHttpPort is called; getHttpPort never returns it raw but passes it through
     * PortConfig.portOrDefault.
     */
    private static int httpPort = 0;

    /**
     * All of these start empty and are filled once by init(); a non-empty TRANSFER_AUTHORITY is
     * what marks init as done.
     */
    public static String TRANSFER_AUTHORITY = "";
    public static Uri TRANSFER_CONTENT_URI = Uri.EMPTY;
    public static Uri DOWNLOAD_CONTENT_URI = Uri.EMPTY;
    public static Uri UPLOAD_CONTENT_URI = Uri.EMPTY;
    public static Uri TRAFFIC_CONTENT_URI = Uri.EMPTY;
    public static Uri PUSH_CONTENT_URI = Uri.EMPTY;
    public static Uri LOGS_CONTENT_URI = Uri.EMPTY;
    public static Uri TRAFFIC_DETAIL_CONTENT_URI = Uri.EMPTY;
    public static Uri CLOUD_UPLOAD_CONTENT_URI = Uri.EMPTY;
    
    public static boolean rewrite;

    private static DmTransferManager instance;

    /**
     * Passes null selection, so every row of the download, upload and logs tables is removed; the
     * traffic, push, detail and cloud upload tables are left untouched.
     */
    public static void clearDatabase(ContentResolver contentResolver) {
        contentResolver.delete(DOWNLOAD_CONTENT_URI, null, null);
        contentResolver.delete(UPLOAD_CONTENT_URI, null, null);
        contentResolver.delete(LOGS_CONTENT_URI, null, null);
        
    }

    public static int getHttpPort() {
        return PortConfig.portOrDefault(httpPort);
    }

    /**
     * Synchronized so concurrent first callers share one instance; start() runs only when the
     * instance is created, so a later call after stop() returns a stopped manager.
     */
    public static synchronized DmTransferManager getInstance() {
        if (instance == null) {
            instance = new DmTransferManager();
            instance.start();
        }
        return instance;
    }

    public static String getLocalAvatarPath() {
        return localAvatarPath;
    }

    public static void init(Context context) {
        DmZapyaSDK.setConext(context);
        if (!TextUtils.isEmpty(TRANSFER_AUTHORITY)) {
            return;
        }
        String authority = context.getPackageName() + ".transfer";
        TRANSFER_AUTHORITY = authority;
        TRANSFER_CONTENT_URI = Uri.parse("content://" + authority + "/transfer");
        DOWNLOAD_CONTENT_URI = Uri.parse("content://" + authority + "/download");
        UPLOAD_CONTENT_URI = Uri.parse("content://" + authority + "/upload");
        CLOUD_UPLOAD_CONTENT_URI = Uri.parse("content://" + authority + "/cloud_upload");
        TRAFFIC_CONTENT_URI = Uri.parse("content://" + authority + "/traffic");
        PUSH_CONTENT_URI = Uri.parse("content://" + authority + "/push");
        LOGS_CONTENT_URI = Uri.parse("content://" + authority + "/logs");
        TRAFFIC_DETAIL_CONTENT_URI = Uri.parse("content://" + authority + "/detail");
        // The batch-log table URI lives in CidQueries rather than in a field here.
        CidQueries.contentUri = Uri.parse("content://" + authority + "/batlog");
        // Reached only on the first init, together with the URI setup.
        DmTransferActions.init(context);
    }

    public static void setHttpPort(int httpPort) {
        DmTransferManager.httpPort = httpPort;
    }

    /**
     * The etag is the file's last-modified time as a decimal string, e.g. 12345 becomes "12345"; a
     * null or empty path or a missing file sets the etag to null instead.
     */
    public static void setLocalAvatarPath(String localAvatarPath) {
        DmTransferManager.localAvatarPath = localAvatarPath;
        if (!TextUtils.isEmpty(DmTransferManager.localAvatarPath)) {
            File file = DmCompatibleFile.fromPath(DmTransferManager.localAvatarPath);
            if (file.exists()) {
                DmZapyaSDK.setAvatarEtag("" + file.lastModified());
                return;
            }
        }
        DmZapyaSDK.setAvatarEtag(null);
    }

    public static void setRewrite(boolean value) {
        rewrite = value;
    }

    /**
     * Package-visible so TransferReceiver can reach it through its manager reference.
     */
    DownloadManager downloadManager;

    /**
     * Instance field initializers, including transferStore and transferReceiver, run right after
     * super() and before these lines, so both managers receive the same non-null store.
     */
    private DmTransferManager() {
        super();
        downloadManager = new DownloadManager(transferStore);
        uploadManager = new UploadManager(transferStore);
    }

    /**
     * Returns whatever DownloadManager.addTask reports for the task.
     */
    public boolean download(DmDownloadTask task) {
        return downloadManager.addTask(task);
    }

    /**
     * Same as the two-argument overload with withPermission false.
     */
    public void downloadCommand(DmTransferCmd cmd) {
        downloadManager.submit(cmd, false);
    }

    public void downloadCommand(DmTransferCmd cmd, boolean withPermission) {
        downloadManager.submit(cmd, withPermission);
    }

    /**
     * Used as the tag for the receiver's debug log of incoming transfer messages.
     */
    String logTag = "DmTransferManager";

    /**
     * The push goes to dstDevice, and only when PeerPush.forContacts returns one; otherwise
     * nothing is sent.
     */
    public void pushContactToPeerBatch(List<DmPushMessage> messages, String dstDevice, String title) {
        DmZapyaSDK zapyaSDK = DmZapyaSDK.getWeakInstance();
        if (zapyaSDK == null) {
            return;
        }
        // At most one entry is added here, and pushFiles is reached only when that entry exists.
        JSONArray array;
        PeerPush p2PPush;
        array = new JSONArray();
        p2PPush = PeerPush.forContacts(messages, dstDevice, title);
        if (p2PPush != null) {
            array.put(p2PPush.toJson(DmZapyaSDK.getDeviceId()));
            zapyaSDK.pushFiles(array, dstDevice);
        }
    }

    /**
     * Unlike the batch variants, pushFiles is called even when forMessage returns null, in which
     * case an empty array is sent.
     */
    public void pushToPeer(DmPushMessage msg, String dstDevice) {
        DmZapyaSDK zapyaSDK = DmZapyaSDK.getWeakInstance();
        if (zapyaSDK == null) {
            return;
        }
        JSONArray array;
        PeerPush p2PPush;
        array = new JSONArray();
        p2PPush = PeerPush.forMessage(msg, dstDevice);
        if (p2PPush != null) {
            array.put(p2PPush.toJson(DmZapyaSDK.getDeviceId()));
        }
        zapyaSDK.pushFiles(array, dstDevice);
    }

    /**
     * Each message that forMessage accepts becomes one JSON entry; rejected ones are skipped, and
     * pushFiles still runs when the array ends up empty, e.g. for an empty list.
     */
    public void pushToPeer(List<DmPushMessage> msgs, String dstDevice) {
        DmZapyaSDK zapyaSDK = DmZapyaSDK.getWeakInstance();
        if (zapyaSDK == null) {
            return;
        }
        JSONArray array;
        PeerPush p2PPush;
        array = new JSONArray();
        for (DmPushMessage dmPushMessage : msgs) {
            p2PPush = PeerPush.forMessage(dmPushMessage, dstDevice);
            if (p2PPush != null) {
                array.put(p2PPush.toJson(DmZapyaSDK.getDeviceId()));
            }
        }
        zapyaSDK.pushFiles(array, dstDevice);
    }

    /**
     * All messages go into a single push built by forBatch; if it returns null nothing is sent.
     */
    public void pushToPeerBatch(List<DmPushMessage> msgs, String dstDevice, String title) {
        DmZapyaSDK zapyaSDK = DmZapyaSDK.getWeakInstance();
        if (zapyaSDK == null) {
            return;
        }
        JSONArray array;
        PeerPush p2PPush;
        array = new JSONArray();
        p2PPush = PeerPush.forBatch(msgs, dstDevice, title);
        if (p2PPush != null) {
            array.put(p2PPush.toJson(DmZapyaSDK.getDeviceId()));
            zapyaSDK.pushFiles(array, dstDevice);
        }
    }

    /**
     * Sends the one push that forExchange builds from the messages, title and uid.
     */
    public void pushToPeerExchange(List<DmPushMessage> msgs, String dstDevice, String title, String uid) {
        DmZapyaSDK zapyaSDK = DmZapyaSDK.getWeakInstance();
        if (zapyaSDK == null) {
            return;
        }
        JSONArray array;
        PeerPush p2PPush;
        array = new JSONArray();
        p2PPush = PeerPush.forExchange(msgs, dstDevice, title, uid);
        array.put(p2PPush.toJson(DmZapyaSDK.getDeviceId()));
        zapyaSDK.pushFiles(array, dstDevice);
    }

    /**
     * Set in start() and used by stop() to unregister the receiver; the started flag keeps stop()
     * from reaching it before start().
     */
    private BroadcastDispatcher sdkHelper;


    /**
     * Holds this manager explicitly so broadcasts can reach both managers.
     */
    private BroadcastReceiver transferReceiver = new TransferReceiver(this);

    /**
     * Guards start and stop against running twice, and TransferReceiver checks it before acting on
     * SDK state changes.
     */
    boolean started;

    /**
     * The shared state of the manager: both managers, the listeners and the per-task observers all
     * work through this one store.
     */
    private TransferSyncWorker transferStore = new TransferSyncWorker();

    UploadManager uploadManager;

    public UploadManager getUploadManager() {
        return uploadManager;
    }

    public void registerTransferListener(TransferListener listener) {
        transferStore.addListener(listener);
    }

    /**
     * The id is narrowed with a cast, e.g. 4294967297L becomes 1; the same cast is used on removal
     * so the keys match.
     */
    public void registerTransferObserver(long id, TransferObserver observer) {
        transferStore.addObserver((int) id, observer);
    }

    /**
     * Both limits are forwarded to DownloadManager.suspend in one call.
     */
    public void setDownloadMaxThreadCount(int maxTasks, int maxPendingTasks) {
        downloadManager.suspend(maxTasks, maxPendingTasks);
    }

    /**
     * The store starts before the receiver is registered, and afterwards every user the SDK
     * already knows is reported with op 1 through the same two calls that a user_changed broadcast
     * drives.
     */
    public void start() {
        if (started) {
            return;
        }
        started = true;
        transferStore.start();
        downloadManager.register();
        sdkHelper = BroadcastDispatcher.getInstance();
        IntentFilter filter = new IntentFilter();
        // These four actions are the ones TransferReceiver.onReceive branches on.
        filter.addAction("con_state_changed");
        filter.addAction("sdk_state_changed");
        filter.addAction("trans_msg");
        filter.addAction("user_changed");
        sdkHelper.registerReceiver(transferReceiver, filter);
        DmZapyaSDK zapyaSDK = DmZapyaSDK.getWeakInstance();
        if (zapyaSDK != null) {
            for (DmUserHandle dmUserHandle : zapyaSDK.getAllUsers()) {
                downloadManager.onDeviceStatus(dmUserHandle.getUserProfile().getImei(), 1);
                uploadManager.postDeviceEvent(dmUserHandle.getUserProfile().getImei(), 1);
            }
        }
    }

    /**
     * Also stops the upload file daemon, which start() does not launch; it is started by an
     * sdk_state_changed broadcast with state 0.
     */
    public void stop() {
        if (!started) {
            return;
        }
        started = false;
        transferStore.stop();
        downloadManager.unregister();
        uploadManager.stopFileDaemon();
        sdkHelper.unregisterReceiver(transferReceiver);
    }

    public void unregisterTransferListener(TransferListener listener) {
        transferStore.removeListener(listener);
    }

    /**
     * Forwards the tag to transferStore.requestRefresh; removal by id and observer is done by the
     * overload below.
     */
    public void unregisterTransferObserver(int tag) {
        transferStore.requestRefresh(tag);
    }

    public void unregisterTransferObserver(long id, TransferObserver observer) {
        transferStore.removeObserver((int) id, observer);
    }

    public void uploadCommand(DmTransferCmd cmd) {
        uploadManager.sendCommand(cmd, false);
    }

    public void uploadCommand(DmTransferCmd cmd, boolean withPermission) {
        uploadManager.sendCommand(cmd, withPermission);
    }

    /**
     * Registered on the shared store through registerTransferListener and removed through
     * unregisterTransferListener.
     */
    public interface TransferListener {
        public void transferNewTask(DmTransferItem item);

        public void transferTaskUpdate(int id, ContentValues values);

        public void transferTasksUpdate(BatchUpdateData data);

        public void transferTaskDeleted(int[] ids);

        public void transferRegisterDone();

        public void downloadThreadStart(DmTransferItem item);

        public void downloadThreadEnd(DmTransferItem item);

        public void transferTaskActivated(DmTransferItem item);

        public void transferTasksActivated(List<DmTransferItem> items);

    }

    /**
     * Registered per task id on the shared store; onChanged receives that id together with the
     * item.
     */
    public static abstract class TransferObserver {

        public abstract void onChanged(long id, DmTransferItem item);

        public int tag;

    }

    /**
     * Pairs a list of task ids with one set of column values; it is the payload of
     * transferTasksUpdate.
     */
    public static class BatchUpdateData {
        public List<Integer> mIdList;
        public ContentValues mValues;

        public BatchUpdateData(List<Integer> idList, ContentValues v) {
            mIdList = idList;
            mValues = v;
        }
    }

    /**
     * Static, with the manager passed in explicitly; each branch matches one action registered in
     * start().
     */
    private static class TransferReceiver extends BroadcastReceiver {

        TransferReceiver(DmTransferManager manager) {
            super();
            this.manager = manager;
        }

        final DmTransferManager manager;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The "msg" extra is parsed as JSON and logged; a null parse result is dropped,
            // otherwise the download manager handles it before the upload manager.
            if ("trans_msg".equals(action)) {
                String json = intent.getStringExtra("msg");
                ControlMessage msg = ControlMessage.fromJson(json);
                DebugLog.logDebug(manager.logTag, "recv transfer msg = " + json);
                if (msg != null) {
                    manager.downloadManager.handleControlMessage(msg);
                    manager.uploadManager.handleCompletedMessage(msg);

                }
            } else if ("sdk_state_changed".equals(action)) {
                // Ignored after stop(); state 0 ensures the file daemon and 1 stops it, while any
                // other value, including the default -1 for a missing extra, does nothing.
                if (!manager.started) {
                    return;
                }
                int state = intent.getIntExtra("sdk_state", -1);
                if (state == 0) {
                    manager.uploadManager.ensureFileDaemon();
                } else if (state == 1) {
                    manager.uploadManager.stopFileDaemon();
                }
            } else if ("user_changed".equals(action)) {
                // Not gated on started; a missing op extra arrives at both managers as -1.
                String deviceId = intent.getStringExtra("user_imei");
                int op = intent.getIntExtra("user_op", -1);
                manager.downloadManager.onDeviceStatus(deviceId, op);
                manager.uploadManager.postDeviceEvent(deviceId, op);
            }else if("con_state_changed".equals(action)){
                // Starts the local service when the new state is IDLE and the previous one is not
                // INIT; a missing previous state (null) also passes that test.
                DmConnectionState state = (DmConnectionState)intent.getSerializableExtra("con_state");
                DmConnectionState pre =(DmConnectionState) intent.getSerializableExtra("con_pre_state");
                if(state==DmConnectionState.STATE_IDLE && pre != DmConnectionState.STATE_INIT){
                    manager.uploadManager.startLocalService();
                }
            }
        }
    }
}
