/*
 * Stops the hotspot and returns the device to normal Wi-Fi. After an optional pause of up to one
 * second, it disables the access point, reapplies saved hotspot settings when given, turns Wi-Fi
 * on and reconnects to a named network. Failures in these steps are swallowed, so the task always
 * reports success.
 */
package com.brivanix.sdk.task;

import android.text.TextUtils;

import com.brivanix.sdk.api.DmConnectionState;
import com.brivanix.sdk.broadcast.WifiUtils;

public class StopHotspotTask extends BaseTask implements Task {
    private boolean finished;
    private Object lock = new Object();
    private boolean waitForSignal;
    private String hotspotName;
    private HotspotSettings config;

    public StopHotspotTask(boolean waitSignal, String name, String defaultName, HotspotSettings config) {
        waitForSignal = waitSignal;
        // A null or empty name falls back to defaultName.
        if (TextUtils.isEmpty(name)) {
            hotspotName = defaultName;
        } else {
            hotspotName = name;
        }
        this.config = config;
    }

    @Override
    public void cancel() {
    }

    @Override
    public DmConnectionState getState() {
        return DmConnectionState.STATE_IDLE;
    }

    @Override
    public String getName() {
        return "StopHotspotTask";
    }

    @Override
    public void run() {
        // Success is set before any work, since none of the later steps changes the result.
        taskResult.setSuccess();

        // optionally wait up to 1 second before stopping
        if (waitForSignal) {
            synchronized (lock) {
                // When finished is already true, the task returns without touching Wi-Fi.
                if (!finished) {
                    try {
                        lock.wait(1000);
                    } catch (Exception e) {
                    }
                } else {
                    return;
                }
            }
        }

        try {
            WifiUtils.disableApAndWait();
        } catch (Exception e) {
        }

        // reset config for hotspot
        if (config != null) {
            WifiUtils.applyHotspotConfig(config);
        }

        try {
            WifiUtils.enableWifi();
        } catch (Exception e) {
        }

        // reconnect to user's network
        WifiUtils.reconnectToNetwork(hotspotName);
    }
}
