/*
 * Maps a file path to an integer media type code by its extension, using a static table filled
 * when the class loads. isVideoType and isImageType classify those codes by range, and -1 means
 * unknown.
 */
package com.mitara.mover.backup;

import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

public class MediaTypes {

    private static final HashMap<String, Integer> extensionTypes = new HashMap<String, Integer>();

    public static int getMediaType(String path) {
        int type = -1;
        if (!TextUtils.isEmpty(path)) {
            // Only the last path segment is used; split drops trailing empty strings, so
            // "/a/clip.mp4/" still yields clip.mp4.
            String[] segments = path.split(File.separator);
            String name = segments[segments.length - 1];
            int pos = name.lastIndexOf('.');
            // pos > 0 skips names with no dot and names that start with one, so ".nomedia" gives
            // -1, while "clip.mp4" yields MP4 and type 21.
            if (pos > 0) {
                String ext = name.substring(pos + 1).toUpperCase(Locale.ROOT);
                Integer mapped = extensionTypes.get(ext);
                type = (mapped == null ? -1 : mapped);
            }
        }
        return type;
    }
    /**
     * Package-private, so other classes in this package can add or replace entries.
     */
    static void putExtension(String ext, int type) {
        extensionTypes.put(ext, type);
    }

    public static boolean isVideoType(int type) {
        return (type >= 21
                && type <= 30
                || type >= 200
                && type <= 202);
    }

    public static boolean isImageType(int type) {
        return (type >= 31
                && type <= 38);
    }

    static {
        // video
        putExtension("MPEG", 21);
        putExtension("MPG", 21);
        putExtension("MP4", 21);
        putExtension("M4V", 22);
        putExtension("3GP", 23);
        putExtension("3GPP", 23);
        putExtension("3G2", 24);
        putExtension("3GPP2", 24);
        putExtension("MKV", 27);
        putExtension("WEBM", 30);
        putExtension("TS", 28);
        putExtension("AVI", 29);
        putExtension("WMV", 25);
        putExtension("ASF", 26);

        // image
        putExtension("JPG", 31);
        putExtension("JPEG", 31);
        putExtension("GIF", 32);
        putExtension("PNG", 33);
        putExtension("BMP", 34);
        putExtension("WBMP", 35);
        putExtension("WEBP", 36);
        putExtension("TIFF", 37);
        putExtension("TIF", 37);
        putExtension("DNG", 38);

        // These later puts replace the earlier 21 for MPG and MPEG, so both map to 200, which
        // isVideoType still accepts.
        putExtension("MPG", 200);
        putExtension("MPEG", 200);
        putExtension("DIVX", 201);
        putExtension("FLV", 202);
    }
}
