package com.brivanix.transfer.api;

import com.brivanix.transfer.storage.SafFile;
import com.brivanix.transfer.storage.SdcardInfo;

import java.io.File;

/**
 * Picks between a plain File and a SafFile. A SafFile is used only when the SAF workaround is on
 * and the path lies on a storage that SdcardInfo knows about, outside /data and the primary
 * storage.
 */
public class DmCompatibleFile {
    /**
     * Constructs a File for the child of the given parent. Returns a {@link SafFile} when
     * the workaround is active, the parent is outside "/data" and the primary storage, and
     * the resolved path belongs to a known storage; a plain {@link File} otherwise.
     */
    public static File fromParent(File parent, String child) {
        File file = new File(parent, child);
        // The SAF workaround is only applied when the parent is neither within /data nor
        // within the primary storage, otherwise the file is used directly.
        if (!SdcardInfo.needsSafWorkaround) {
            return file;
        }

        // The prefix test uses the canonical path, so a symlinked parent is judged by where it
        // really points.
        String parentPath = SdcardInfo.canonicalPathOf(parent);
        if (parentPath.startsWith("/data") || parentPath.startsWith(SdcardInfo.externalStorageRoot)) {
            return file;
        }

        String path = SdcardInfo.canonicalPathOf(file);
        // A null result means no known storage holds the path, so the plain File is kept.
        SdcardInfo sdcardInfo = SdcardInfo.findByPath(path);
        if (sdcardInfo == null) {
            return file;
        }

        // Return a SafFile for files that are on a known storage
        return new SafFile(path, sdcardInfo);
    }

    /**
     * Returns a {@link SafFile} when the path is on a known storage outside "/data" and the
     * primary storage, and a plain {@link File} otherwise.
     */
    public static File fromPath(String path) {
        File file = new File(path);
        // The SAF workaround is only applied when the path is neither within /data nor
        // within the primary storage, otherwise the file is used directly.
        if (!SdcardInfo.needsSafWorkaround
                || path.startsWith("/data")
                || path.startsWith(SdcardInfo.externalStorageRoot)) {
            return file;
        }

        String canonicalPath = SdcardInfo.canonicalPathOf(file);
        SdcardInfo sdcardInfo = SdcardInfo.findByPath(canonicalPath);
        if (sdcardInfo == null) {
            return file;
        }

        // Return a SafFile for files that are on a known storage
        return new SafFile(canonicalPath, sdcardInfo);
    }

    /**
     * Works like fromPath(String). The /data and primary-storage prefix test runs on the parent
     * string as given, not on its canonical path.
     */
    public static File fromPath(String parent, String child) {
        File file = new File(parent, child);
        // The SAF workaround is only applied when the parent is neither within /data nor
        // within the primary storage, otherwise the file is used directly.
        if (!SdcardInfo.needsSafWorkaround
                || parent.startsWith("/data") || parent.startsWith(SdcardInfo.externalStorageRoot)) {
            return file;
        }

        String path = SdcardInfo.canonicalPathOf(file);
        SdcardInfo sdcardInfo = SdcardInfo.findByPath(path);
        if (sdcardInfo == null) {
            return file;
        }

        // Return a SafFile for files that are on a known storage
        return new SafFile(path, sdcardInfo);
    }
}
