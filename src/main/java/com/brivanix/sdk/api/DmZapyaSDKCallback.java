package com.brivanix.sdk.api;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base callback with empty methods, so a subclass overrides only the events it needs.
 */
public class DmZapyaSDKCallback {
    public void connectionStateChanged(DmConnectionState oldState, DmConnectionState newState) {
        // do nothing
    }

    public void errorReport(int code) {
        // do nothing
    }

    public void hotspotNetworkUpdate(List<DmNetworkInfo> list) {
        // do nothing
    }

    public void inviteRequest(DmWlanUser user) {
        // do nothing
    }

    public void manualModeApStart(int commandId) {
        // do nothing
    }

    public void manualModeApEnd(int commandId, boolean success) {
        // do nothing
    }

    public void message(JSONObject msg) {
        // do nothing
    }

    public void pushFiles(JSONArray filesJson) {
        // do nothing
    }

    public void rawMessage(String text, String from) {
        // do nothing
    }


    public void sdkStateChanged(int commandId, DmSDKState state) {
        // do nothing
    }

    public void userLogout(DmUserHandle user) {
        // do nothing
    }

    /**
     * Called for changes to a connected user; reason is passed through as an int.
     */
    public void userUpdate(DmUserHandle userHandle, int reason) {
        // do nothing
    }

    public void wlanUserUpdate(List<DmWlanUser> list) {
        // do nothing
    }
}
