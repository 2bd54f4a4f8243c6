/*
 * Runnable that creates the hotspot group on its own thread and blocks until a HotspotCallback
 * decides the result. The start command is built in the constructor, so a new group id takes
 * effect before the thread runs.
 */
package com.mitara.mover.transfer;

import com.brivanix.sdk.api.DmSdkCommand;
import com.brivanix.sdk.api.ExtendConfig;
import com.mitara.mover.backup.AppLog;

import java.util.concurrent.CountDownLatch;

class HotspotCreator implements Runnable {
    final ServerManager owner;
    final DmSdkCommand startCommand;

    public HotspotCreator(ServerManager owner) {
        this.owner = owner;

        startCommand = owner.sdk.obtainStartGroupCommand(
                "abcdefgh",
                true,
                ExtendConfig.obtainExchangeConfig());
        // Written on the caller's thread, so callbacks for the group of any earlier attempt are
        // treated as stale from this point on.
        owner.hotspotGroupId = startCommand.getGroupId();
    }

    @Override
    public void run() {
        // Locks on the class, so a new creator waits until an earlier creator has unregistered its
        // callback and left.
        synchronized (HotspotCreator.class) {
            AppLog.debugWithTag("Server", "HotspotCreator　begin ");
            CountDownLatch doneLatch = new CountDownLatch(1);
            HotspotCallback callback = new HotspotCallback(this, doneLatch);
            try {
                owner.sdk.registerCallback(callback);
                owner.sdk.doGroupCommand(startCommand);
                // Returns on success, on a final failure, or when the callback sees an interrupt;
                // an interrupt during the wait ends up in the catch, and finally still removes
                // this attempt's callback.
                doneLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                owner.sdk.unregisterCallback(callback);
            }
        }
    }
}
