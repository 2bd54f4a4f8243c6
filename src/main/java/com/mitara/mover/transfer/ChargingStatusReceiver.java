/*
 * Turns battery broadcasts into charging on/off reports for a ChargeStatusListener. start
 * registers this receiver for ACTION_BATTERY_CHANGED and stop unregisters it. onReceive maps each
 * battery status to charging or not and calls the listener only when the state flips, or on the
 * first broadcast after start. Because that broadcast is sticky, registering delivers the current
 * state at once, so the first report normally follows start straight away.
 */
package com.mitara.mover.transfer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.mitara.mover.BackupApp;
import com.mitara.mover.backup.AppLog;

import java.util.concurrent.atomic.AtomicBoolean;

public class ChargingStatusReceiver extends BroadcastReceiver {
    private final String TAG = "ChargingStatusManager";
    private ChargeStatusListener listener;
    /**
     * True until the first broadcast after start is handled, so that broadcast is reported even
     * when it matches the stored charging value.
     */
    private AtomicBoolean initialCheck = new AtomicBoolean(true);
    /**
     * Last reported state; it starts false and is kept across stop and start, so only initialCheck
     * forces a report after a restart.
     */
    private final AtomicBoolean charging = new AtomicBoolean(false);
    /**
     * Also used as the lock, so start and stop do not interleave and stop unregisters only while
     * registered, since unregistering an unregistered receiver throws.
     */
    private final AtomicBoolean registered = new AtomicBoolean(false);

    public ChargingStatusReceiver(ChargeStatusListener listener) {
        this.listener = listener;
    }

    public void start() {
        AppLog.debugWithTag(TAG, "start");
        // Set before registering, because the sticky broadcast may reach onReceive as soon as
        // registerReceiver runs.
        initialCheck.set(true);
        synchronized (registered) {
            BackupApp.getAppContext().registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            registered.set(true);
        }
    }

    public void stop () {
        AppLog.debugWithTag(TAG, "stop");
        synchronized (registered) {
            if (registered.get()) {
                BackupApp.getAppContext().unregisterReceiver(this);
                registered.set(false);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
            final int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
            AppLog.debugWithTag(TAG, "onReceive BatteryManager.EXTRA_STATUS "+status);
            // Reading, updating and reporting happen under one lock so two broadcasts cannot both
            // see the old value and report the same change twice.
            synchronized (charging) {
                switch (status) {
                    case BatteryManager.BATTERY_STATUS_CHARGING:
                    case BatteryManager.BATTERY_STATUS_FULL:
                        // Example: CHARGING then FULL after start gives one report of true; the
                        // FULL broadcast finds charging already true and is skipped.
                        if (initialCheck.get() || !charging.get()) {
                            charging.set(true);
                            listener.onChargeStatusChanged(charging.get());
                            AppLog.debugWithTag(TAG, "onChargeStatusChanged "+charging.get());
                        }
                        break;
                    case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                        if (initialCheck.get() || charging.get()) {
                            charging.set(false);
                            listener.onChargeStatusChanged(charging.get());
                            AppLog.debugWithTag(TAG, "onChargeStatusChanged "+charging.get());
                        }
                        break;
                    // Unknown or unexpected statuses report nothing, yet initialCheck is still
                    // cleared below; if the first status is unknown and the next is discharging,
                    // nothing is reported because charging is already false.
                    case BatteryManager.BATTERY_STATUS_UNKNOWN:
                    default:
                        break;
                }
            }
            // Cleared outside the lock, after the first battery broadcast of any status.
            initialCheck.set(false);
        }
    }
}
