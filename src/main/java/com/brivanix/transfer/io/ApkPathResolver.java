package com.brivanix.transfer.io;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.brivanix.sdk.api.DmZapyaSDK;
import com.brivanix.transfer.api.DmPackageUtils;
import com.brivanix.transfer.api.DmTransferManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the APK files of installed packages, and where a received APK goes when it is rewritten.
 */
public class ApkPathResolver {
    static volatile boolean resolving;
    private static final Map<String, String> sourceDirs = new ConcurrentHashMap<String, String>();

    /**
     * Scans the installed packages once, so later lookups need no package manager call.
     */
    static void resolve() {
        Context context = DmZapyaSDK.getContext();
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
            if (info.sourceDir != null) {
                sourceDirs.put(info.packageName, info.sourceDir);
            }
        }
    }

    /**
     * The APK path of an installed package, or null when it is not installed.
     */
    public static String resolve(String pkg) {
        String path = sourceDirs.get(pkg);
        if (path == null) {
            ApplicationInfo info = DmPackageUtils.getApplicationInfo(DmZapyaSDK.getContext(), pkg);
            path = info != null ? info.sourceDir : null;
        }
        return path;
    }

    /**
     * When rewriting is on, copies the APK to pkg_versionCode.apk beside it and returns that path;
     * otherwise, or when the copy fails, returns null and the file stays where it is.
     */
    public static String resolveTargetPath(String pkg, int versionCode, String path) {
        if (!DmTransferManager.rewrite || pkg == null) {
            return null;
        }
        File source = new File(path);
        File target = new File(source.getParentFile(), pkg + "_" + versionCode + ".apk");
        if (target.equals(source)) {
            return null;
        }
        byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            target.delete();
            return null;
        }
        return target.getAbsolutePath();
    }
}
