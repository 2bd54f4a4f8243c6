/*
 * Handles the result of the join task's connect request. Success does nothing. Failure clears the
 * task's connecting flag, so a later code 3 can connect again, then logs the reason and either
 * retries or ends the task.
 */
package com.brivanix.sdk.wifidirect;

import android.net.wifi.p2p.WifiP2pManager.ActionListener;

import com.brivanix.sdk.api.DmErrorCode;
import com.brivanix.sdk.broadcast.DebugLog;

class ConnectListener implements ActionListener {
    final WifiDirectJoinTask owner;

    ConnectListener(WifiDirectJoinTask owner) {
        this.owner = owner;
    }


    @Override
    public void onSuccess() {

    }

    @Override
    public void onFailure(int reason) {
        owner.connecting = false;
        String des = null;
        // Reason 0 is logged as error, 1 as unsupported, and any other value as busy.
        if (reason == 0) {
            des = "error";
        } else if (reason == 1) {
            des = "p2p_unSupported";
        } else {
            des = "p2p_busy";
        }
        DebugLog.logError("WifiDirectJoinTask", "conn faild:reason_code:" + reason + ",reason msg: " + des);
        // Starting from 3, each of the first three failures schedules code 1 after 1 s, and the
        // fourth ends the task with ERROR_P2P_CONNECT_FAILED.
        if (owner.connectRetries == 0) {
            owner.queue.enqueueWhatArg(0, DmErrorCode.ERROR_P2P_CONNECT_FAILED);
        } else {
            owner.connectRetries--;
            owner.queue.enqueueDelayed(1, 1000);
        }

    }

}
