/*
 * Fans SDK events out to registered DmZapyaSDKCallback instances and, for some events, to
 * broadcast Intents through BroadcastDispatcher. Callbacks live in a CopyOnWriteArrayList, so each
 * notify loop walks a snapshot and callbacks may register or remove others mid-loop.
 * Connection-state, user-change and tmsg message events broadcast first and then call the
 * callbacks, while SDK start and stop only broadcast. Only notifyPushFiles catches callback
 * exceptions; in the other notify methods, a throwing callback stops the remaining ones from being
 * called.
 */
package com.brivanix.sdk.connection;

import android.content.Intent;

import com.brivanix.sdk.api.DmConnectionState;
import com.brivanix.sdk.api.DmNetworkInfo;
import com.brivanix.sdk.api.DmSDKState;
import com.brivanix.sdk.api.DmUserHandle;
import com.brivanix.sdk.api.DmWlanUser;
import com.brivanix.sdk.api.DmZapyaSDK;
import com.brivanix.sdk.api.DmZapyaSDKCallback;
import com.brivanix.sdk.broadcast.BroadcastDispatcher;
import com.brivanix.sdk.broadcast.DebugLog;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SdkEventNotifier {

    /**
     * addCallback keeps duplicates out. Removal and clear take effect for later notifications, not
     * for a loop already in progress.
     */
    private List<DmZapyaSDKCallback> callbacks = new CopyOnWriteArrayList<>();
    private BroadcastDispatcher broadcaster;

    public SdkEventNotifier() {
        this.broadcaster = BroadcastDispatcher.getInstance();
    }

    /**
     * Wraps the message text in a trans_msg Intent; only notifyMessage uses it.
     */
    private void sendTransMessage(String message) {
        Intent intent = new Intent("trans_msg");
        intent.putExtra("msg", message);
        this.broadcaster.sendBroadcast(intent);
    }

    private void sendConnectionStateChanged(DmConnectionState previousState, DmConnectionState state) {
        Intent intent = new Intent("con_state_changed");
        intent.putExtra("con_state", state);
        intent.putExtra("con_pre_state", previousState);
        this.broadcaster.sendBroadcast(intent);
    }

    private void sendUserChanged(DmUserHandle user, int operation) {
        if(!"4.3.2.1".equals(user.getIpAddr())) {
            Intent intent = new Intent("user_changed");
            intent.putExtra("user_imei", user.getUserProfile().getImei());
            intent.putExtra("user_ip", user.getIpAddr());
            intent.putExtra("user_op", operation);
            this.broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Drops every callback. Broadcasts still go out, since they do not depend on this list.
     */
    public void clearCallbacks() {
        this.callbacks.clear();
    }

    public void notifyError(int errorCode) {
        // A callback added while this loop runs only receives later events.
        Iterator<DmZapyaSDKCallback> iterator = this.callbacks.iterator();

        while(iterator.hasNext()) {
            iterator.next().errorReport(errorCode);
        }

    }

    public void notifySdkStateChanged(int commandId, DmSDKState state) {
        Iterator<DmZapyaSDKCallback> iterator = this.callbacks.iterator();

        while(iterator.hasNext()) {
            iterator.next().sdkStateChanged(commandId, state);
        }

    }

    public void notifyManualModeApEnd(int commandId, boolean result) {
        Iterator<DmZapyaSDKCallback> iterator = this.callbacks.iterator();

        while(iterator.hasNext()) {
            iterator.next().manualModeApEnd(commandId, result);
        }

    }

    /**
     * The broadcast carries both states, so receivers do not need to track the previous state
     * themselves.
     */
    public void notifyConnectionStateChanged(DmConnectionState previousState, DmConnectionState state) {
        this.sendConnectionStateChanged(previousState, state);
        Iterator<DmZapyaSDKCallback> iterator = this.callbacks.iterator();

        while(iterator.hasNext()) {
            iterator.next().connectionStateChanged(previousState, state);
        }

    }

    public void notifyUserLogout(DmUserHandle user) {
        Iterator<DmZapyaSDKCallback> iterator = this.callbacks.iterator();

        while(iterator.hasNext()) {
            iterator.next().userLogout(user);
        }

    }

    public void notifyUserUpdate(DmUserHandle user, int operation) {
        this.sendUserChanged(user, operation);
        Iterator<DmZapyaSDKCallback> iterator = this.callbacks.iterator();

        while(iterator.hasNext()) {
            iterator.next().userUpdate(user, operation);
        }

    }

    public void notifyInviteRequest(DmWlanUser user) {
        Iterator<DmZapyaSDKCallback> iterator = this.callbacks.iterator();

        while(iterator.hasNext()) {
            iterator.next().inviteRequest(user);
        }

    }

    /**
     * contains uses equals, so a callback equal to one already registered is ignored.
     */
    public void addCallback(DmZapyaSDKCallback callback) {
        if(!this.callbacks.contains(callback)) {
            this.callbacks.add(callback);
        }

    }

    public void notifyRawMessage(String text, String from) {
        Iterator<DmZapyaSDKCallback> iterator = this.callbacks.iterator();

        while(iterator.hasNext()) {
            iterator.next().rawMessage(text, from);
        }

    }

    public void notifyWlanUserUpdate(List<DmWlanUser> users) {
        Iterator<DmZapyaSDKCallback> iterator = this.callbacks.iterator();

        while(iterator.hasNext()) {
            iterator.next().wlanUserUpdate(users);
        }

    }

    /**
     * For each user in list order, the broadcast goes out and then every callback is told.
     * Callbacks therefore see users one at a time rather than as a list, and an empty list does
     * nothing.
     */
    public void notifyUserUpdates(List<DmUserHandle> users, int operation) {
        Iterator<DmUserHandle> userIterator = users.iterator();

        while(userIterator.hasNext()) {
            DmUserHandle user = userIterator.next();
            this.sendUserChanged(user, operation);
            Iterator<DmZapyaSDKCallback> iterator = this.callbacks.iterator();

            while(iterator.hasNext()) {
                iterator.next().userUpdate(user, operation);
            }
        }

    }

    public void notifyPushFiles(JSONArray files) {
        Iterator<DmZapyaSDKCallback> iterator = this.callbacks.iterator();

        while(iterator.hasNext()) {
            DmZapyaSDKCallback callback = iterator.next();

            try {
                callback.pushFiles(files);
            } catch (Exception e) {
                if(DmZapyaSDK.debugMode) {
                    DebugLog.logError("SDK_BRM", "" + e);
                }
            }
        }

    }

    public void notifyMessage(JSONObject message) {
        // Messages with a tmsg key are also broadcast as their full JSON text under trans_msg,
        // before the callbacks see the object.
        if(message.has("tmsg")) {
            this.sendTransMessage(message.toString());
        }

        Iterator<DmZapyaSDKCallback> iterator = this.callbacks.iterator();

        while(iterator.hasNext()) {
            iterator.next().message(message);
        }

    }

    /**
     * Start and stop share the action "sdk_state_changed", with "sdk_state" 0 here and 1 in
     * notifySdkStopped. No callbacks are invoked.
     */
    public void notifySdkStarted() {
        Intent intent = new Intent("sdk_state_changed");
        intent.putExtra("sdk_state", 0);
        this.broadcaster.dispatchBroadcast(intent, true);
    }

    public void notifyManualModeApStart(int commandId) {
        Iterator<DmZapyaSDKCallback> iterator = this.callbacks.iterator();

        while(iterator.hasNext()) {
            iterator.next().manualModeApStart(commandId);
        }

    }

    public void removeCallback(DmZapyaSDKCallback callback) {
        this.callbacks.remove(callback);
    }

    public void notifyHotspotNetworkUpdate(List<DmNetworkInfo> networks) {
        Iterator<DmZapyaSDKCallback> iterator = this.callbacks.iterator();

        while(iterator.hasNext()) {
            iterator.next().hotspotNetworkUpdate(networks);
        }

    }

    public void notifySdkStopped() {
        Intent intent = new Intent("sdk_state_changed");
        intent.putExtra("sdk_state", 1);
        this.broadcaster.dispatchBroadcast(intent, true);
    }
}
