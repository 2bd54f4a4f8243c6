/*
 * createTaskInfo resolves the scheme and scheme-specific part of a message. Contacts return at
 * once with the message title. Apps and APKs are looked up through DmPackageUtils. Image, video
 * and audio are looked up in MediaStore by row id or file path. Every non-contact result must then
 * exist on disk, which decides the directory type or the size and a fallback title. insertMessages
 * writes the vCards for a contact task into one file.
 */
package com.brivanix.transfer.io;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.brivanix.transfer.api.DmCompatibleFile;
import com.brivanix.transfer.api.DmPackageUtils;
import com.brivanix.transfer.api.DmPushMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Turns a push message into the description of the file that is offered to the peer.
 */
public class PushTaskFactory {

    /**
     * What an upload task serves. id is the key the peer fetches it by: the MediaStore row id for
     * image, video and audio, the package name for an app, the contact key, else the path.
     */
    public static class PushTaskInfo {
        /**
         * Starts as the scheme; an APK message is reported under the app category.
         */
        public String category;
        public String type;
        public String title;
        public String name;
        public String id;
        /**
         * For an app, the installed sourceDir; for media, the MediaStore _data column; otherwise
         * the scheme-specific part as given.
         */
        public String path;
        public String packageName;
        public String versionName;
        /**
         * The file length in bytes, left at 0 for directories and contacts.
         */
        public long size;
        public int versionCode;

        /**
         * createTaskInfo sets type to "dir" only for a directory path, and leaves it null
         * otherwise.
         */
        public boolean isDirectory() {
            return "dir".equals(type);
        }
    }

    /**
     * Returns null when the message names nothing that can be read.
     */
    public static PushTaskInfo createTaskInfo(Context context, DmPushMessage msg) {
        String scheme = msg.getScheme();
        String ssp = msg.getSchemeSpecificPart();
        if (TextUtils.isEmpty(scheme) || TextUtils.isEmpty(ssp)) {
            return null;
        }
        PushTaskInfo info = new PushTaskInfo();
        info.category = scheme;
        // id and path both start as ssp, and later branches may overwrite either one.
        info.id = ssp;
        info.path = ssp;
        // Contacts skip the file check because ssp is a contact key, not a path; size stays 0.
        if (DmPushMessage.SCHEME_CONTACT.equals(scheme)) {
            info.title = msg.getTitle();
            info.name = info.title;
            return info;
        }
        if (DmPushMessage.SCHEME_APP.equals(scheme)) {
            ApplicationInfo appInfo = DmPackageUtils.getApplicationInfo(context, ssp);
            PackageInfo pkgInfo = DmPackageUtils.getPackageInfo(context, ssp);
            // Both lookups must succeed, and either one being null ends with null.
            if (appInfo == null || pkgInfo == null) {
                return null;
            }
            info.path = appInfo.sourceDir;
            info.packageName = ssp;
            info.versionCode = pkgInfo.versionCode;
            info.versionName = pkgInfo.versionName;
            info.title = String.valueOf(appInfo.loadLabel(context.getPackageManager()));
        } else if (DmPushMessage.SCHEME_APK.equals(scheme)) {
            // ssp stays as info.path and must exist as a file below. The parsed package name
            // becomes the id, so the peer sees an app. No title is set here, so the fallback
            // applies.
            DmPackageUtils.DmPackageInfo pkgInfo = DmPackageUtils.getInstance().getPackageInfo(ssp);
            if (pkgInfo == null) {
                return null;
            }
            info.category = DmPushMessage.SCHEME_APP;
            info.id = pkgInfo.packageName;
            info.packageName = pkgInfo.packageName;
            info.versionCode = pkgInfo.versionCode;
            info.versionName = pkgInfo.versionName;
        } else if (DmPushMessage.SCHEME_IMAGE.equals(scheme) || DmPushMessage.SCHEME_VIDEO.equals(scheme)
                || DmPushMessage.SCHEME_AUDIO.equals(scheme)) {
            Uri uri = DmPushMessage.SCHEME_IMAGE.equals(scheme) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    : DmPushMessage.SCHEME_VIDEO.equals(scheme) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // An all-digit ssp is read as a row id: "42" queries _id=?, while "/sdcard/a.jpg"
            // queries _data=?.
            String where = TextUtils.isDigitsOnly(ssp) ? "_id=?" : "_data=?";
            Cursor cursor = context.getContentResolver().query(uri, new String[] { "_id", "_data" }, where,
                    new String[] { ssp }, null);
            if (cursor == null) {
                return null;
            }
            try {
                if (!cursor.moveToFirst()) {
                    return null;
                }
                // Only the first matching row is used, and the id becomes the row id even when the
                // message gave a path.
                info.id = cursor.getString(0);
                info.path = cursor.getString(1);
            } finally {
                // The finally block also closes the cursor on the early return for an empty
                // result.
                cursor.close();
            }
        }
        // Any other scheme arrives here with path still equal to ssp.
        File file = DmCompatibleFile.fromPath(info.path);
        if (!file.exists()) {
            return null;
        }
        // A directory keeps size 0.
        if (file.isDirectory()) {
            info.type = "dir";
        } else {
            info.size = file.length();
        }
        // Only the app branch sets a title earlier. Others take the message title, or else the
        // file name, e.g. "a.jpg".
        if (TextUtils.isEmpty(info.title)) {
            info.title = TextUtils.isEmpty(msg.getTitle()) ? file.getName() : msg.getTitle();
        }
        info.name = info.title;
        return info;
    }

    /**
     * Writes the vCards of the contact messages to files/contact/recordId, the file the HTTP
     * server serves for a contact task. Returns its size, or -1 when it cannot be written.
     */
    public static long insertMessages(Context context, String recordId, List<DmPushMessage> messages) {
        // The FileOutputStream does not append, so each call overwrites any earlier file for the
        // same recordId.
        File file = DmCompatibleFile.fromParent(new File(context.getFilesDir(), "contact"), recordId);
        file.getParentFile().mkdirs();
        byte[] buffer = new byte[8192];
        try (OutputStream out = new FileOutputStream(file)) {
            for (DmPushMessage message : messages) {
                // Each message's scheme-specific part is appended to CONTENT_VCARD_URI as the
                // lookup key, and the vCards are concatenated in list order.
                Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI,
                        message.getSchemeSpecificPart());
                try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception while opening or copying deletes the partly written file and returns
            // -1, so no truncated vCard file is left.
            file.delete();
            return -1;
        }
        // An empty list leaves an empty file and returns 0.
        return file.length();
    }
}
