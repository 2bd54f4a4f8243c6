/*
 * Handles the SDK events of a ServerManager session: connected users, raw peer messages, pushed
 * files and group state. The first non-dummy user to join becomes the peer, and later arrivals are
 * sent a repel message. Raw messages are accepted only from the peer IP and are dispatched by
 * json_msg_type to acknowledgement latches, the ServerListener or the TransferEventListener.
 * Pushed manifest files are read on a new thread and the result goes back through
 * manifestCallback.
 */
package com.mitara.mover.transfer;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.brivanix.sdk.api.DmSDKState;
import com.brivanix.sdk.api.DmUserHandle;
import com.brivanix.sdk.api.DmZapyaSDKCallback;
import com.brivanix.transfer.api.DmPushedFileMessage;
import com.mitara.mover.backup.AppLog;
import com.mitara.mover.backup.TimeUtils;
import com.mitara.mover.manifest.ManifestReader;

import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;

class SdkCallbackImpl extends DmZapyaSDKCallback {
    final ServerManager manager;

    SdkCallbackImpl(ServerManager serverManager) {
        this.manager = serverManager;
    }

    /**
     * A non-null peerIp means a user is already connected.
     */
    private boolean hasPeer() {
        return manager.peerIp != null;
    }

    private boolean isDummyUser(DmUserHandle user) {
        return user.getUserProfile().getMac().equals("dummy");
    }

    @Override
    public void pushFiles(JSONArray jsonArray) {
        AppLog.debugWithTag("Server", "pushFiles() called with jsonArray = [" + jsonArray + "]");
        // A null or empty push list is ignored.
        if (jsonArray == null || jsonArray.length() == 0) {
            return;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            DmPushedFileMessage pushedFile = new DmPushedFileMessage(jsonArray.optJSONObject(i));
            AppLog.debugWithTag("Server", "mThreadExecutor.execute : " + jsonArray);
            // Each manifest file in the list gets its own reader thread; only the last one stays
            // in manifestThread, and reset interrupts that one.
            if (ManifestReader.isManifestFile(pushedFile)) {
                manager.manifestThread = new Thread(new ManifestReader(pushedFile, manager.manifestCallback));
                manager.manifestThread.start();
            }
        }
    }

    @Override
    public void rawMessage(String msg, String srcIp) {
        super.rawMessage(msg, srcIp);
        String peerIp = manager.peerIp;
        // Messages from any address other than the current peer, or arriving while no peer is set,
        // are dropped.
        if (peerIp == null || !peerIp.equals(srcIp)) {
            return;
        }

        AppLog.debugWithTag("Server", "rawMessage() called with message = [" + msg + "], srcIp = [" + srcIp + "]");
        long start = TimeUtils.now();

        try {
            JSONObject json = JSONObject.parseObject(msg);
            int msgType = json.getInteger("json_msg_type");

            // An acknowledgement releases whichever waiter registered this token, either
            // sendAndAwaitAck or a pre-move task; an unknown token is ignored.
            if (msgType == 6) {
                int token = json.getInteger("request_token");
                CountDownLatch latch = manager.pendingLatches.get(token);
                if (latch != null) {
                    latch.countDown();
                }
            } else if (msgType == 7) {
                int items = json.getInteger("move_items");
                manager.listener.onMoveItems(items);
            } else if (msgType == 8) {
                // Receiving the peer's device name makes this side send its handshake and its own
                // device name before passing the peer's name to the listener.
                manager.sendHandshake();
                manager.sendDeviceName(srcIp);
                manager.listener.onDeviceName(json.getString("device_name"));
            } else if (msgType == 12) {
                if (manager.eventListener != null) {
                    manager.eventListener.onPause();
                }
            } else if (msgType == 13) {
                if (manager.eventListener != null) {
                    manager.eventListener.onCancel();
                }
            } else if (msgType == 14) {
                if (manager.eventListener != null) {
                    manager.eventListener.onResume();
                }
            } else if (msgType == 16) {
                manager.listener.onRequestMove();
            } else if (msgType == 19) {
                int manifestType = json.getInteger("backup_manifest_type");
                manager.listener.onBackupManifestType(manifestType);
            } else if (msgType == 20) {
                manager.listener.onRawMessage(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AppLog.debugWithTag("Server", "rawMessage cost time " + TimeUtils.elapsedSince(start));
    }

    @Override
    public void sdkStateChanged(int groupId, final DmSDKState curState) {
        AppLog.debugWithTag("Server", "sdkStateChanged() called with groupId = [" + groupId + "], curState = [" + curState.name() + "]");
        if (groupId == manager.hotspotGroupId) {
            // A stop or cancel of the current group ends the session: the listener is told first,
            // then reset releases waiters and forgets the peer.
            if (curState == DmSDKState.STATE_STOPPED || curState == DmSDKState.STATE_CANCEL) {
                manager.listener.onSdkStopped();
                manager.reset();
            }
        } else {
            AppLog.debugWithTag("Server", "sdkStateChanged with expired groupId " + groupId);
        }
    }

    @Override
    public void userUpdate(DmUserHandle user, int op) {
        AppLog.debugWithTag("Server", "userUpdate() called with user = [" + user + "], operationType = [" + op + "]");
        if (isDummyUser(user)) {
            AppLog.debugWithTag("Server", "ignore dummy user");
            return;
        }
        // Only one peer is allowed at a time; a second user who joins gets a repel message, and
        // peerIp stays as it was.
        if (op == DmUserHandle.OP_ADD) {
            if (hasPeer()) {
                manager.sendRepelUser(user);
            } else {
                manager.peerIp = user.getIpAddr();
                manager.listener.onUserConnected(true);
                if (manager.chargingReceiver != null) {
                    // Charging reports start with the peer connection, so the first charging state
                    // goes to the peer just after it joins.
                    manager.chargingReceiver.start();
                }
            }
        } else if (op == DmUserHandle.OP_REMOVE) {
            String ip = user.getIpAddr();
            String peerIp = manager.peerIp;
            // Removing a user clears the session only if it is the current peer; removals of
            // repelled users are only logged.
            if (peerIp != null && peerIp.equals(ip)) {
                manager.peerIp = null;
                manager.listener.onUserConnected(false);
            } else {
                AppLog.debugWithTag("Server", "user ip " + ip + " repelled");
            }
        }
    }
}
