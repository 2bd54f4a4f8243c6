/*
 * Thin static wrapper over the transfer SDK and transfer manager. It hands them a Context, starts
 * them, and clears the transfer database through the application's ContentResolver.
 */
package com.mitara.mover.transfer2;

import android.content.Context;

import com.brivanix.sdk.api.DmZapyaSDK;
import com.brivanix.transfer.api.DmTransferManager;
import com.mitara.mover.BackupApp;

public class TransferHelper {
    private static boolean started = false;
    public static void start() {
        started = true;
        // start returns at once; the SDK start and then the manager's getInstance run in that
        // order on the single TaskExecutor thread.
        TaskExecutor.executor.execute(new Runnable() {
            @Override
            public void run() {
                DmZapyaSDK.getInstance().start();
                DmTransferManager.getInstance();
            }
        });
    }

    public static void setContext(Context context) {
        DmZapyaSDK.setConext(context);
    }

    public static void clearDatabase() {
        DmTransferManager.clearDatabase(BackupApp.getInstance().getContentResolver());
    }
}
