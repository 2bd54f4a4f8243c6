/*
 * Watches one hotspot start attempt that HotspotCreator runs and releases the creator's latch once
 * there is an outcome. When its group reaches STATE_WIFI_STARTED, it attaches the session callback
 * and reports success. Errors or a stop of the group resend the same start command, and after
 * repeated failures it reports failure. State changes for any other group id are ignored as stale.
 */
package com.mitara.mover.transfer;

import com.brivanix.sdk.api.DmSDKState;
import com.brivanix.sdk.api.DmZapyaSDKCallback;
import com.mitara.mover.backup.AppLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

 class HotspotCallback extends DmZapyaSDKCallback {
    final HotspotCreator creator;
    private final CountDownLatch doneLatch;
    private AtomicInteger retryCount = new AtomicInteger(0);

    public HotspotCallback(HotspotCreator creator, CountDownLatch doneLatch) {
        this.creator = creator;
        this.doneLatch = doneLatch;
    }

    @Override
    public void errorReport(int error) {
        AppLog.debugWithTag("Server", "HotspotCreator ... errorReport : " + error);
        retry();
    }

    @Override
    public void sdkStateChanged(int groupId, DmSDKState curState) {
        AppLog.debugWithTag("Server", "sdkStateChanged() called with = [" + curState.name() + "]");
        // Only the group most recently created by a HotspotCreator counts; ids from earlier
        // attempts are logged and dropped.
        if (groupId == creator.owner.hotspotGroupId) {
            if (curState == DmSDKState.STATE_WIFI_STARTED) {
                // Unregistering first leaves the session callback registered once, even if the
                // hotspot starts again on a later attempt.
                creator.owner.sdk.unregisterCallback(creator.owner.sdkCallback);
                creator.owner.sdk.registerCallback(creator.owner.sdkCallback);
                creator.owner.listener.onWifiSwitched(true);
                doneLatch.countDown();
            } else if (curState == DmSDKState.STATE_WIFI_STARTING) {
                // do nothing
            } else if (curState == DmSDKState.STATE_STOPPED) {
                retry();
            }
        } else {
            AppLog.debugWithTag("Server", "sdkStateChanged with expired groupId " + groupId);
        }
    }

    private void retry() {
        // If the thread running this callback has been interrupted, the latch is released without
        // a report, so the waiting creator can finish.
        if (Thread.currentThread().isInterrupted()) {
            AppLog.debugWithTag("Server", "HotspotCreator ... isInterrupted");
            doneLatch.countDown();
            return;
        }
        // getAndIncrement returns 0, 1 and 2 on the first three failures, and each of those
        // resends the command; the fourth failure reads 3, reports false and releases the latch.
        int retryCountValue = retryCount.getAndIncrement();
        if (retryCountValue == 3) {
            creator.owner.listener.onWifiSwitched(false);
            doneLatch.countDown();
        } else {
            creator.owner.sdk.doGroupCommand(creator.startCommand);
        }
    }
}
