/*
 * Sets up transfers from the Application: turns on SDK debug mode, initializes the transfer
 * manager, hands over the context, then queues the background start.
 */
package com.mitara.mover.transfer2;

import android.app.Application;

import com.brivanix.sdk.api.DmZapyaSDK;
import com.brivanix.transfer.api.DmTransferManager;

public class TransferInitializer {

    public static void init(Application app) {

        DmZapyaSDK.setDebugMode(true);
        DmTransferManager.init(app);
        TransferHelper.setContext(app);
        TransferHelper.start();
    }
}
