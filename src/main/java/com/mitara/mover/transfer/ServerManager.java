/*
 * Runs the sending side of a move over a hotspot, with one peer at a time. startHotspot creates
 * the hotspot group on a HotspotCreator thread. SdkCallbackImpl then tracks the peer in peerIp and
 * feeds peer messages back through the package-private fields. Outgoing messages go through
 * sendMessage, which adds the protocol version, and sendAndAwaitAck or requestMove block callers
 * on latches stored in pendingLatches under random tokens until the peer acknowledges or reset
 * releases them. destroy tears everything down and puts Wi-Fi back to the state seen before the
 * first hotspot.
 */
package com.mitara.mover.transfer;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.brivanix.sdk.api.DmUserHandle;
import com.brivanix.sdk.api.DmZapyaSDK;
import com.brivanix.sdk.api.DmZapyaSDKCallback;
import com.brivanix.transfer.api.DmPushMessage;
import com.brivanix.transfer.api.DmTransferManager;
import com.mitara.mover.BackupApp;
import com.mitara.mover.backup.AppLog;
import com.mitara.mover.backup.MoverUtils;
import com.mitara.mover.manifest.BackupManifest;
import com.mitara.mover.manifest.ManifestDelivery;
import com.mitara.mover.manifest.ManifestReader;
import com.mitara.mover.transfer2.TransferHelper;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ServerManager {
    /**
     * Volatile because SDK callbacks write it while sending threads read it; null means no peer is
     * connected.
     */
    volatile String peerIp = null;
    ServerListener listener;
    /**
     * Set by each HotspotCreator; callbacks compare group ids against it to ignore older groups.
     */
    int hotspotGroupId;
    Thread manifestThread;
    private PreMoveTask preMoveTask;
    ChargingStatusReceiver chargingReceiver;
    private final Random random = new Random();
    /**
     * -1 means no state saved; otherwise it holds the WifiManager state read before the first
     * hotspot, until destroy restores it.
     */
    private int originalWifiState = -1;

    ManifestReader.Callback manifestCallback = new ManifestCallbackImpl(this);
    DmZapyaSDKCallback sdkCallback = new SdkCallbackImpl(this);

    private Thread deliveryThread;
    DmZapyaSDK sdk;
    TransferEventListener eventListener;
    private Thread hotspotThread;
    private WifiManager wifiManager;
    /**
     * Maps request tokens to the latches their senders wait on; a type-6 message with the token or
     * a reset counts each one down.
     */
    Map<Integer, CountDownLatch> pendingLatches = new ConcurrentHashMap<>();

    public ServerManager() {
        this.sdk = DmZapyaSDK.getInstance();
        // Charging changes are sent on to the peer; while no peer is connected sendChargingState
        // sends nothing.
        this.chargingReceiver = new ChargingStatusReceiver((charging) -> {
            sendChargingState(charging);
        });
    }

    // ---- manifest ----
    public void deliverManifest(BackupManifest manifest) {
        // Reads peerIp now, so the delivery targets the peer connected at the time of the call.
        deliveryThread = new Thread(new ManifestDelivery(manifest, peerIp, sdk));
        deliveryThread.start();
    }

    void sendHandshake() {
        final String peerIp = this.peerIp;
        if (TextUtils.isEmpty(peerIp)) {
            AppLog.warnWithTag("Server", "Connection is closed");
            return;
        }
        try {
            AppLog.debugWithTag("Server", "sendHandshakeRequest()");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("json_msg_type", 21);
            jsonObject.put("android_version_code", MoverUtils.getSdkVersion());
            sendMessage(jsonObject, peerIp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // ---- SDK ----
    public void startHotspot(final ServerListener listener) {
        // The listener is set before any thread starts, because HotspotCreator and the callbacks
        // report through it.
        this.listener = listener;
        // Saved before the first hotspot work so destroy can put wifi back as it was.
        if (originalWifiState == -1) {
            originalWifiState = currentWifiState();
        }
        // Any earlier creator thread is interrupted, and the new creator blocks on the class lock
        // until the old one leaves.
        interruptThread(hotspotThread);
        sdk.start();

        // stop group
        sdk.stopGroup();

        // create new hotspot group
        hotspotThread = new Thread(new HotspotCreator(this));
        hotspotThread.start();
    }

    public void setEventListener(TransferEventListener listener) {
        this.eventListener = listener;
    }

    public void destroy() {
        AppLog.debugWithTag("Server", "destroy");
        // reset runs first so blocked senders and worker threads are released before the SDK is
        // stopped.
        reset();
        if (sdk != null) {
            sdk.stopGroup();
            sdk.unregisterCallback(sdkCallback);
            sdk.stop();
        }
        TransferHelper.clearDatabase();
        if (originalWifiState > -1) {
            // Enabling counts as enabled. Example: a saved WIFI_STATE_DISABLED switches Wi-Fi off,
            // while WIFI_STATE_ENABLING switches it on.
            boolean enable = originalWifiState == WifiManager.WIFI_STATE_ENABLED || originalWifiState == WifiManager.WIFI_STATE_ENABLING;
            switchWifi(enable);
            // Back to -1, so the next startHotspot saves a fresh state.
            originalWifiState = -1;
        }
    }

    public void reset() {
        // Only the latest manifest, delivery and hotspot threads are tracked here, and only live
        // ones are interrupted.
        interruptThread(manifestThread);
        interruptThread(deliveryThread);
        interruptThread(hotspotThread);
        peerIp = null;
        // Waiters are released before their entries are cleared; waitPreMoveTask and
        // sendAndAwaitAck then return as if acknowledged.
        for (CountDownLatch latch : pendingLatches.values()) {
            latch.countDown();
        }
        pendingLatches.clear();
        if (chargingReceiver != null) {
            chargingReceiver.stop();
        }
    }

    private int currentWifiState() {
        WifiManager wm = (WifiManager) BackupApp.getAppContext().getSystemService(Context.WIFI_SERVICE);
        return wm.getWifiState();
    }

    private int switchWifi(boolean on) {
        // Returned unchanged when no WifiManager can be obtained.
        int curWifiState = WifiManager.WIFI_STATE_UNKNOWN;
        if (wifiManager == null) {
            wifiManager = (WifiManager) BackupApp.getAppContext().getSystemService(Context.WIFI_SERVICE);
        }
        if (wifiManager != null) {
            // The state is read before the switch, so the return value is the state the switch
            // started from.
            curWifiState = wifiManager.getWifiState();
            wifiManager.setWifiEnabled(on);
        } else {
            Log.e("Server", "Failed to fetch WifiManager instance");
        }
        return curWifiState;
    }

    private void interruptThread(Thread t) {
        if (t != null && t.isAlive()) {
            t.interrupt();
        }
    }

    // ---- MessageHandler ----
    public void sendChargingState(boolean isCharging) {
        if (peerIp != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("json_msg_type", 11);
            jsonObject.put("oldphone_charging", isCharging);
            sendMessage(jsonObject, peerIp);
        }
    }

    void sendDeviceName(String srcIp) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("json_msg_type", 8);
        jsonObject.put("device_name", MoverUtils.getProductName());
        sendMessage(jsonObject, srcIp);
    }

    void sendRepelUser(DmUserHandle user) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("json_msg_type", 17);
        String targetIp = user.getIpAddr();
        sendMessage(jsonObject, targetIp);
        AppLog.infoWithTag("Server", "repel user ip: " + targetIp);
    }

    private void sendRequestAck(final int token, final String targetIp) {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("json_msg_type", 18);
        jsonObject.put("request_token", token);
        sendMessage(jsonObject, targetIp);
        AppLog.debugWithTag("Server", "requestAck token " + token + ", ip " + targetIp);
    }

    /**
     * Every outgoing message except the requestMove push goes through here, which is why
     * protocol_version is added only here; an empty target is logged and the message dropped.
     */
    private void sendMessage(JSONObject json, String targetIp) {
        if (json != null) {
            if (TextUtils.isEmpty(targetIp)) {
                AppLog.warnWithTag("Server", "Connection is closed while sending msg [" + json + "]");
                return;
            }
            ProtocolHelper.addProtocolVersion(json);
            AppLog.debugWithTag("Server", "sending msg [" + json + "]");
            sdk.sendRawMessage(json.toString(), targetIp);
        } else {
            AppLog.warnWithTag("Server", "null msg");
        }
    }

    /**
     * Blocks until the peer acknowledges; returns at once if no peer is connected.
     */
    public void sendStartRequest() throws InterruptedException {
        final String targetIp = peerIp;
        if (TextUtils.isEmpty(targetIp)) {
            AppLog.warnWithTag("Server", "Connection is closed");
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("json_msg_type", 5);
            sendAndAwaitAck(jsonObject, targetIp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void requestMove(int transferType, String filePath, String originalPath) {
        AppLog.debugWithTag("Server", "move() called with filePath = [" + filePath + "]");
        final String targetIp = peerIp;
        if (TextUtils.isEmpty(targetIp)) {
            AppLog.warnWithTag("Server", "Connection is closed");
            return;
        }
        // A new token per request, so the peer's acknowledgement can be matched to this pushed
        // folder.
        final int token = nextToken();
        String targetId = sdk.findUserByIpAddress(targetIp).getUserProfile().getImei();
        JSONObject jsonObject = new JSONObject();
        // Added directly because this payload goes through the transfer manager and not through
        // sendMessage.
        jsonObject.put("protocol_version", 5);
        jsonObject.put("request_token", token);
        jsonObject.put("transfer_type", transferType);
        jsonObject.put("original_path", originalPath);

        // send
        DmPushMessage message = new DmPushMessage("folder", filePath, jsonObject.toString());
        CountDownLatch latch = new CountDownLatch(1);
        // The latch is registered before the push, so an acknowledgement that arrives quickly
        // still finds it.
        pendingLatches.put(token, latch);
        DmTransferManager.getInstance().pushToPeer(message, targetId);

        // store the pushTask
        preMoveTask = new PreMoveTask(token, latch, filePath, transferType);
    }

    /**
     * Waits without a time limit for the acknowledgement of the last requestMove; the token entry
     * is removed and the task cleared even when the wait is interrupted.
     */
    public void waitPreMoveTask() throws InterruptedException {
        if (preMoveTask != null) {
            try {
                AppLog.debugWithTag("Server", "waitPreMoveTask");
                preMoveTask.latch.await();
            } finally {
                pendingLatches.remove(preMoveTask.token);
                AppLog.infoWithTag("Server", "Pre move task end, token  = [" + preMoveTask.token + "]");
                preMoveTask = null;
            }
        }
    }

    /**
     * Sends one progress update and blocks until the peer acknowledges it, so a slow peer slows
     * down the sender.
     */
    public void sendProgress(long progress, long total, String label, int percent, long estimatedTime)throws InterruptedException {
        final String targetIp = peerIp;
        if (TextUtils.isEmpty(targetIp)) {
            AppLog.warnWithTag("Server", "Connection is closed");
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("json_msg_type", 1);
            jsonObject.put("json_transfer_progress", progress);
            jsonObject.put("json_transfer_progress_total", total);
            jsonObject.put("json_transfer_progress_label", label);
            jsonObject.put("json_transfer_progress_percentage", percent);
            jsonObject.put("json_transfer_progress_time_left", estimatedTime);
            sendAndAwaitAck(jsonObject, targetIp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendAndAwaitAck(JSONObject json, String targetIp) throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        int token = nextToken();
        // Registered before sending so an early acknowledgement cannot be lost.
        pendingLatches.put(token, latch);

        json.put("request_token", token);
        json.put("need_ack", true);
        sendMessage(json, targetIp);

        AppLog.infoWithTag("Server", "sendRawMsg() token  = [" + token + "] wait response. msg: [" + json + "]");
        try {
            // Waits without a limit in 30-second slices; after each slice without an
            // acknowledgement, a type-18 message asks the peer again about the same token.
            // Example: a peer that answers after 70 seconds gets two such requests.
            while (!latch.await(30L, TimeUnit.SECONDS)) { // waiting for 30 seconds
                sendRequestAck(token, targetIp);
            }
        } finally {
            // Removed whether the wait ends by acknowledgement, reset or interrupt.
            pendingLatches.remove(token);
        }
        AppLog.infoWithTag("Server", "sendRawMsg() token  = [" + token + "] got response");
    }

    /**
     * Fire and forget: no acknowledgement is awaited, and with no peer sendMessage drops the
     * message.
     */
    public void sendResumeRequest() {
        try {
            final String targetIp = peerIp;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("json_msg_type", 14);
            sendMessage(jsonObject, targetIp);
            AppLog.debugWithTag("Server", "sendRequestResumeMsg()");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws random ints until one is non-negative, so tokens range from 0 to Integer.MAX_VALUE;
     * about half the draws are rejected.
     */
    int nextToken() {
        int result;
        for (;;) {
            // Draws are serialised on the shared Random because callers on different threads ask
            // for tokens.
            synchronized (random) {
                result = random.nextInt();
            }
            if (result >= 0) {
                return result;
            }
        }
    }
}
