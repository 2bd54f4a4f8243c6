/*
 * Callback that receives the new charging state; ChargingStatusReceiver calls it on each change it
 * reports.
 */
package com.mitara.mover.transfer;

public interface ChargeStatusListener {
    void onChargeStatusChanged(boolean isCharging);
}
