package com.brivanix.transfer.api;

import android.content.Context;

/**
 * Broadcast actions for download and upload status, named after the app's package by init.
 */
public class DmTransferActions {
    public static String TRANSFER_DOWNLOAD_ACTION = "";
    public static String TRANSFER_UPLOAD_ACTION = "";

    public static void init(Context context) {
        TRANSFER_DOWNLOAD_ACTION = context.getPackageName() + ".transfer.DOWNLOAD";
        TRANSFER_UPLOAD_ACTION = context.getPackageName() + ".transfer.UPLOAD";
    }
}
