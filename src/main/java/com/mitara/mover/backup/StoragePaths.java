/*
 * Holds fixed locations under the primary external storage directory, resolved once when the class
 * loads. It also holds content Uris and an SMS column list for queries.
 */
package com.mitara.mover.backup;

import android.net.Uri;
import android.os.Environment;

import java.io.File;

public final class StoragePaths {
    public static final String externalStorageDir = Environment.getExternalStorageDirectory().toString();
    public static final String notesImageDir = externalStorageDir + "/smartisan/notes/image_attch";
    public static final String recorderDir = externalStorageDir + "/smartisan/Recorder";
    public static final String longshotDir = externalStorageDir + "/DCIM/Camera/.longshot";
    /**
     * backupDir and legacyBackupDir differ only in letter case, so they name different folders on
     * a case-sensitive file system.
     */
    public static final String backupDir = externalStorageDir + "/smartisan/Backup";
    public static final String legacyBackupDir = externalStorageDir + "/smartisan/backup";
    public static final String cameraDir = externalStorageDir + "/DCIM/Camera";
    public static final String dcimDir = externalStorageDir + "/DCIM";
    /**
     * Both zip paths sit in the lower-case legacy folder.
     */
    public static final String cameraZipPath = legacyBackupDir + File.separator + "camera.zip";
    /**
     * Holds the same string as recorderDir.
     */
    public static final String recorderPath = externalStorageDir + "/smartisan/Recorder";
    public static final String smartisanDir = externalStorageDir + "/smartisan";
    public static final String recorderZipPath = legacyBackupDir + File.separator + "recorder.zip";
    public static final String hiddenRecorderDir = externalStorageDir + "/.Recorder";
    /**
     * Content Uris for the recorder provider's file list and backup entries; smsUri and
     * smsProjection give the SMS table and the columns requested from it.
     */
    public static final Uri recorderFilesUri = Uri.parse("content://com.mitara.recorder.provider/recorderentry/recorder_files");
    public static final Uri recorderBackupUri = Uri.parse("content://com.mitara.recorder.provider/recorderentry/backup");
    public static final Uri smsUri = Uri.parse("content://sms");
    public static final String[] smsProjection = {"address", "date", "read", "body", "type"};
}
