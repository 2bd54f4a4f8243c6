/*
 * Keeps the device and Wi-Fi awake by holding an Android wake lock and a Wi-Fi lock together,
 * created lazily in lock() and discarded in unlock(), so each lock() after an unlock() builds
 * fresh ones.
 */
package com.brivanix.sdk.connection;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;

import com.brivanix.sdk.api.DmWakeLock;

public class WakeLockImpl implements DmWakeLock {

    final WakeLockHolder owner;
    private PowerManager.WakeLock powerLock;
    private WifiManager.WifiLock wifiLock;
    private Context context;

    public WakeLockImpl(WakeLockHolder holder, Context context) {
        owner = holder;
        powerLock = null;
        wifiLock = null;
        this.context = context;
    }

    @Override
    public void lock() {
        if (powerLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Above API 16 a partial CPU lock that also wakes the device is used; older releases
            // use a dim-screen lock instead.
            if (Build.VERSION.SDK_INT > 16) {
                powerLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "z");
            } else {
                powerLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "z");
            }
            // Not reference counted, so repeated lock() calls need only one release and the
            // isHeld() check skips a second acquire.
            powerLock.setReferenceCounted(false);
        }
        if (!powerLock.isHeld()) {
            powerLock.acquire();
        }

        if (wifiLock == null) {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // Full Wi-Fi mode keeps the radio active while the lock is held.
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "z");
            wifiLock.setReferenceCounted(false);
        }
        if (!wifiLock.isHeld()) {
            wifiLock.acquire();
        }
    }

    @Override
    public void unlock() {
        if (powerLock != null) {
            // Releases until no longer held; the references are then dropped so the next lock()
            // starts over.
            while (powerLock.isHeld()) {
                powerLock.release();
            }
        }
        if (wifiLock != null) {
            while (wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        powerLock = null;
        wifiLock = null;
    }
}
