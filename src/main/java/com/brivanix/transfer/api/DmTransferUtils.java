/*
 * Static helpers for the transfer layer, with no shared state. They rewrite download URLs through
 * DownloadUtils, build MD5-based thumbnail cache paths, and read Cursor columns so that a missing
 * column gives a default value instead of an exception. They also build and parse the "APK:" info
 * string, whose makeApkInfo output the three getters take apart, and build HTTP file and thumbnail
 * URLs.
 */
package com.brivanix.transfer.api;

import android.database.Cursor;

import com.brivanix.sdk.connection.PortConfig;
import com.brivanix.transfer.io.DownloadUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DmTransferUtils {

    /**
     * Turns each byte into two lowercase hex digits plus sep; masking with 0xFF keeps negative
     * bytes positive, so -1 gives "ff", and 0x0A gives "a", padded to "0a".
     */
    private static String hexJoin(byte in[], String sep) {
        StringBuilder sb = new StringBuilder();
        for (byte b : in) {
            String s = Integer.toHexString(b & 0xFF);
            if (s.length() == 1) {
                sb.append('0');
            }
            sb.append(s).append(sep);
        }
        return sb.toString();
    }

    public static String converToIpUrl(String url) {
        return DownloadUtils.resolveHostUrl(url);
    }

    public static String converToPlayUrl(String url) {
        url = DownloadUtils.resolveHostUrl(url);
        // replaceFirst takes a regex and swaps only the first "fetch" anywhere in the URL, so
        // ".../fetch/x" becomes ".../play/x".
        url = url.replaceFirst("fetch", "play");
        return url;
    }

    /**
     * md5 of the key, appended to the given directory, makes the cache file name.
     */
    public static String genThumbnailCacheName(String key, String dir) {
        String cacheName = null;
        MessageDigest messageDigest = null;
        try {
            // Returns null when no MD5 provider exists.
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return cacheName;
        }
        messageDigest.update(key.getBytes());
        // key.getBytes() uses the platform default charset; with an empty separator the digest
        // gives 32 hex characters after the separator.
        cacheName = dir + File.separator + hexJoin(messageDigest.digest(), "");
        return cacheName;
    }

    public static byte[] getBlod(Cursor cursor, String column) {
        byte[] ret = null;
        try {
            ret = cursor.getBlob(cursor.getColumnIndexOrThrow(column));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    public static int getInt(Cursor cursor, String column) {
        int ret = 0;
        try {
            ret = cursor.getInt(cursor.getColumnIndexOrThrow(column));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static long getLong(Cursor cursor, String column) {
        long ret = 0;
        try {
            ret = cursor.getLong(cursor.getColumnIndexOrThrow(column));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /*
     * Format: APK:({Version Code})[{Version Name}]{Package Name}
     */
    public static boolean isApkInfo(String apkInfo) {
        return apkInfo != null && apkInfo.startsWith("APK:");
    }

    public static int getVersionCodeFromApkInfo(String apkInfo) {
        int ret = -1;
        if (isApkInfo(apkInfo)) {
            int left = apkInfo.indexOf("(");
            int right = apkInfo.indexOf(")");
            // Uses the first "(" and first ")"; if either is missing, the result stays -1, and a
            // non-numeric value between them makes Integer.valueOf throw NumberFormatException.
            if (left >= 0 && right >= 0 && left <= right) {
                ret = Integer.valueOf(apkInfo.substring(left+1, right));
            }
        }
        return ret;
    }

    public static String getVersionNameFromApkInfo(String apkInfo) {
        String ret = "";
        if (isApkInfo(apkInfo)) {
            int left = apkInfo.indexOf("[");
            int right = apkInfo.indexOf("]");
            // Missing or reversed brackets leave the empty string.
            if (left >= 0 && right >= 0 && left <= right) {
                ret = apkInfo.substring(left+1, right);
            }
        }
        return ret;
    }

    public static String getPkgNameFromApkInfo(String apkInfo) {
        String ret = "";
        if (isApkInfo(apkInfo)) {
            int left = apkInfo.indexOf("{");
            int right = apkInfo.indexOf("}");
            if (left >= 0 && right >= 0 && left <= right) {
                ret = apkInfo.substring(left+1, right);
            }
        }
        return ret;
    }

    public static String makeApkInfo(int versionCode, String versionName, String pkgName) {
        // For example, 12, "1.2", "com.x" gives "APK:(12)[1.2]{com.x}".
        return "APK:(" + versionCode + ")[" + versionName + "]{" + pkgName + "}";
    }

    public static String getString(Cursor cursor, String column) {
        String ret = null;
        try {
            ret = cursor.getString(cursor.getColumnIndexOrThrow(column));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static boolean isZapyaNetwork(int networkState) {
        return networkState == DmTransferManager.NETWORK_ZAPYA;
    }

    static public String makeFileUrl(String action, String fileHash, String userId, String host, int port) throws UnsupportedEncodingException {
        // URLEncoder encodes form-style, so a space becomes "+"; for example action "get" gives
        // "/media/db/file/get/<hash>/<user>".
        String path = "/media/db/file/" + action  + "/" + URLEncoder.encode(fileHash, "UTF-8") + "/" + URLEncoder.encode(userId, "UTF-8");
        return "http://" + host + ":"
                + PortConfig.portOrDefault(port) + path;
    }

    static public String makeThumbUrl(String action, String fileHash, String userId, String host, int port) throws UnsupportedEncodingException {
        // Same as makeFileUrl but under /media/db/thumb, with the user id prefixed by "s" and
        // suffixed with ".bmp".
        String path = "/media/db/thumb/" + action  + "/" + URLEncoder.encode(fileHash, "UTF-8") + "/s" + URLEncoder.encode(userId, "UTF-8") + ".bmp";
        return "http://" + host + ":"
                + PortConfig.portOrDefault(port) + path;
    }
}
