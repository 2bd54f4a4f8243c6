package com.brivanix.transfer.upload;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.brivanix.transfer.api.DmCompatibleFile;
import com.brivanix.transfer.api.DmTransferManager;

import java.io.File;

/**
 * Deletes files in the "contact" folder of the files dir whose name has no upload record with a
 * nonzero status.
 */
public class ContactFileCleaner implements Runnable {
    Context context;
    /**
     * Static, so start() starts at most one cleaner thread while the flag is set, across all
     * instances.
     */
    private static boolean running;

    public ContactFileCleaner(Context context) {
        this.context = context;
    }

    /**
     * A missing row, or a status of 0, counts as no record; only the first row is read.
     */
    private boolean hasUploadRecord(String name) {
        boolean ret = false;
        Uri uri = Uri.withAppendedPath(DmTransferManager.UPLOAD_CONTENT_URI, name);
        Cursor cursor = context.getContentResolver().query(uri,
                new String[] {
                        "status"
                }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int status = cursor.getInt(0);
                ret = (status != 0);
            }
            cursor.close();
        }
        return ret;
    }

    public void start() {
        if (!running) {
            running = true;
            new Thread(this).start();
        }
    }

    @Override
    public void run() {
        try {
            // removes contact files that have no active upload record
            for (File f : DmCompatibleFile.fromParent(context.getFilesDir(), "contact").listFiles()) {
                if (!hasUploadRecord(f.getName())) {
                    f.delete();
                }
            }
        } catch (Exception e) {
        }
        // Cleared even after a failure, so a later start() can run again.
        running = false;
    }

}
