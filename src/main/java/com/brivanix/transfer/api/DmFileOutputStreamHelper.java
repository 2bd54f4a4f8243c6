/*
 * Opens FileOutputStreams for files that may sit on storage reached through the Storage Access
 * Framework. Each method asks SdcardInfo.findByFile for a matching storage. When one is found, the
 * file's tree Uri from SafFile is opened through the app's ContentResolver and wrapped in an
 * AutoCloseOutputStream; otherwise the file is opened directly. A SecurityException from the
 * resolver is reported as FileNotFoundException, so callers handle a single exception type.
 */
package com.brivanix.transfer.api;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.brivanix.sdk.api.DmZapyaSDK;
import com.brivanix.transfer.storage.SafFile;
import com.brivanix.transfer.storage.SdcardInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class DmFileOutputStreamHelper {
    /**
     * Opens a FileOutputStream to the given {@link File}, overwriting its content.
     */
    public static FileOutputStream fromFile(File file) throws FileNotFoundException {
        return fromFile(file, false);
    }

    /**
     * Opens a FileOutputStream to the given {@link File} in read-write mode, creating it if
     * needed, and seeks it to position.
     */
    public static FileOutputStream fromFile(File file, long position)
            throws FileNotFoundException {
        // Opens in "rw" mode, which keeps existing content, so writing from position resumes the
        // file rather than truncating it.
        SdcardInfo sdcardInfo = SdcardInfo.findByFile(file);
        FileOutputStream outputStream;
        if (sdcardInfo != null) {
            try {
                Uri treeUri = SafFile.treeUriOf(sdcardInfo, file);
                ParcelFileDescriptor descriptor = DmZapyaSDK.getContext().getContentResolver()
                        .openFileDescriptor(treeUri, "rw");
                outputStream = new ParcelFileDescriptor.AutoCloseOutputStream(descriptor);
            } catch (SecurityException e) {
                throw new FileNotFoundException();
            }
        } else {
            // MODE_CREATE makes a missing file. Without a truncate flag, bytes past the written
            // range stay in place.
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file,
                    ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
            outputStream = new ParcelFileDescriptor.AutoCloseOutputStream(descriptor);
        }

        // Seek to the requested position; a failed seek closes the stream and fails the open
        FileChannel channel = outputStream.getChannel();
        if (channel != null) {
            try {
                channel.position(position);
            } catch (IOException e) {
                // A failure to close is ignored so that the seek error is the one reported to the
                // caller.
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
                throw new FileNotFoundException(e.getMessage());
            }
        }
        return outputStream;
    }

    /**
     * Opens a FileOutputStream to the given {@link File}. If append is true, then bytes will
     * be added to the end of the file rather than overwriting.
     */
    public static FileOutputStream fromFile(File file, boolean append)
            throws FileNotFoundException {
        FileOutputStream outputStream;
        SdcardInfo sdcardInfo = SdcardInfo.findByFile(file);
        if (sdcardInfo != null) {
            try {
                Uri treeUri = SafFile.treeUriOf(sdcardInfo, file);
                // In "wa" mode writes go to the end of the existing document.
                if (append) {
                    ParcelFileDescriptor pfd = DmZapyaSDK.getContext().getContentResolver()
                            .openFileDescriptor(treeUri, "wa");
                    outputStream = new ParcelFileDescriptor.AutoCloseOutputStream(pfd);
                } else {
                    // A missing file is created before the "wt" open. A non-SafFile is rewrapped
                    // through DmCompatibleFile.fromPath so creation goes through the SAF-aware
                    // type where it applies.
                    if (!file.exists()) {
                        try {
                            if (file instanceof SafFile) {
                                file.createNewFile();
                            } else {
                                DmCompatibleFile.fromPath(file.getAbsolutePath()).createNewFile();
                            }
                        } catch (IOException e) {
                            throw new FileNotFoundException();
                        }
                    }
                    ParcelFileDescriptor descriptor = DmZapyaSDK.getContext().getContentResolver()
                            .openFileDescriptor(treeUri, "wt");
                    outputStream = new ParcelFileDescriptor.AutoCloseOutputStream(descriptor);
                }
            } catch (SecurityException e) {
                throw new FileNotFoundException();
            }
        } else {
            // No matching storage was found, so an ordinary FileOutputStream honours append
            // directly.
            outputStream = new FileOutputStream(file, append);
        }
        return outputStream;
    }
}
