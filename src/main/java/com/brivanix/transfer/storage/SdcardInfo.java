/*
 * Finds removable volumes on API 21 and 22 that cannot be written directly and records each one's
 * mount path and uuid, so SafFile can reach it through a tree URI. scanVolumes runs once, lazily
 * from findByPath, and fills the shared static lists. findByPath then maps a path to the first
 * recorded volume whose path is a prefix of it. On any other API level the scan adds nothing and
 * lookups return null.
 */
package com.brivanix.transfer.storage;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;

import com.brivanix.sdk.api.DmZapyaSDK;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SdcardInfo {
    static boolean scanned;
    /**
     * Volumes reachable through a tree URI: each is non-primary, has a uuid, is not directly
     * writable and sits on a device with a tree picker.
     */
    public static List<SdcardInfo> sdcards = new CopyOnWriteArrayList<>();
    /**
     * Paths of non-primary volumes that are not directly writable but lack a uuid or a tree
     * picker, so no document URI can be built for them.
     */
    public static List<String> externalPaths = new CopyOnWriteArrayList<>();
    public static String externalStorageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    // Removable volumes need the Storage Access Framework on API 21 and 22
    public static boolean needsSafWorkaround = Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT < 23;
    public String uuid;
    public String path;

    private static synchronized void scanVolumes() {
        if (needsSafWorkaround && !scanned) {
            boolean hasTreePicker;
            // A tree picker must exist for a volume to be reachable through a tree URI.
            List<ResolveInfo> treePickers = DmZapyaSDK.getContext().getPackageManager().queryIntentActivities(new Intent("android.intent.action.OPEN_DOCUMENT_TREE"), PackageManager.MATCH_DEFAULT_ONLY);
            if (treePickers == null || treePickers.size() == 0) {
                hasTreePicker = false;
            } else {
                hasTreePicker = true;
            }
            sdcards.clear();
            externalPaths.clear();
            StorageManager storageManager = (StorageManager) DmZapyaSDK.getContext().getSystemService("storage");
            // StorageManager.getVolumeList and the StorageVolume getters are reached by
            // reflection. Any failure ends the scan, keeping whatever was added so far.
            try {
                Class<?> volumeClass = Class.forName("android.os.storage.StorageVolume");
                Method getVolumeList = storageManager.getClass().getMethod("getVolumeList", new Class[0]);
                Method getUuid = volumeClass.getMethod("getUuid", new Class[0]);
                Method getPath = volumeClass.getMethod("getPath", new Class[0]);
                Method isPrimary = volumeClass.getMethod("isPrimary", new Class[0]);
                Object volumes = getVolumeList.invoke(storageManager, new Object[0]);
                int length = Array.getLength(volumes);
                for (int i = 0; i < length; i++) {
                    Object volume = Array.get(volumes, i);
                    String uuid = (String) getUuid.invoke(volume, new Object[0]);
                    Boolean primary = (Boolean) isPrimary.invoke(volume, new Object[0]);
                    if (!primary.booleanValue()) {
                        if (uuid == null || !hasTreePicker) {
                            String path = (String) getPath.invoke(volume, new Object[0]);
                            if (!isWritablePath(path)) {
                                externalPaths.add(path);
                            }
                        } else {
                            SdcardInfo sdcardInfo = new SdcardInfo();
                            sdcardInfo.path = (String) getPath.invoke(volume, new Object[0]);
                            if (!isWritablePath(sdcardInfo.path)) {
                                sdcardInfo.uuid = uuid;
                                sdcards.add(sdcardInfo);
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        // Set even when the workaround is off or the scan fails, so no later call repeats the
        // scan. The check at the start runs under the lock, so concurrent first callers scan only
        // once.
        scanned = true;
    }

    // Probes writability by creating and removing a temporary file
    public static boolean isWritablePath(String path) {
        // The millisecond timestamp keeps the probe name apart from ordinary files.
        File file = new File(path + File.separator + "_zapya_test_" + System.currentTimeMillis());
        // If a file of that name already exists and can be deleted, the directory counts as
        // writable without creating anything.
        if (file.exists() && file.delete()) {
            return true;
        }
        boolean created;
        try {
            created = file.createNewFile();
            file.delete();
            return created;
        } catch (IOException e) {
            // An IOException from createNewFile counts as not writable, and the finally block
            // deletes the probe on every way out.
            return false;
        } finally {
            file.delete();
        }
    }

    public static SdcardInfo findByFile(File file) {
        return findByPath(canonicalPathOf(file));
    }

    public static SdcardInfo findByPath(String path) {
        if (path == null) {
            return null;
        }
        if (!scanned) {
            scanVolumes();
        }
        // Matching is a plain prefix test, and the first match in scan order wins. With the
        // workaround off, the list is never consulted.
        if (needsSafWorkaround) {
            for (SdcardInfo sdcardInfo : sdcards) {
                if (path.startsWith(sdcardInfo.path)) {
                    return sdcardInfo;
                }
            }
        }
        return null;
    }

    public static String canonicalPathOf(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            // Falls back to the absolute path when canonicalization fails, as treeUriOf does.
            return file.getAbsolutePath();
        }
    }
}
