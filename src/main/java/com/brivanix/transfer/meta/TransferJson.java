/*
 * Builds the compact JSON record that describes one item to transfer, either from a PushTaskInfo
 * or from a File on disk. Both builders write the same keys: size "s", name "t", numeric category
 * "cat" and path "n", trimmed to at most 255 characters. Installable packages also get "pkg" and
 * "v", which force "cat" to 4. A JSONException is swallowed, so callers always get an object,
 * though possibly with fewer keys.
 */
package com.brivanix.transfer.meta;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.brivanix.transfer.io.PushTaskFactory.PushTaskInfo;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferJson {
    /**
     * Case-insensitive map from category text to the number sent in "cat": "image" gives 1,
     * "audio" 2, "video" 3 and "app" 4. Anything else, null included, gives 0.
     */
    private static int mediaCategory(String category) {
        if ("app".equalsIgnoreCase(category)) {
            return 4;
        }
        if ("audio".equalsIgnoreCase(category)) {
            return 2;
        }
        if ("video".equalsIgnoreCase(category)) {
            return 3;
        }
        return "image".equalsIgnoreCase(category) ? 1 : 0;
    }

    public static JSONObject itemToJson(PushTaskInfo pushTaskInfo, long cid) {
        String path = pushTaskInfo.path;
        // Overlong paths keep only their last 254 characters
        String shortPath = (path == null || path.length() <= 255) ? path : path.substring(path.length() - 254);
        JSONObject json = new JSONObject();
        try {
            json.put("s", pushTaskInfo.size);
            json.put("t", pushTaskInfo.name);
            json.put("cat", mediaCategory(pushTaskInfo.category));
            // A non-empty package name overrides the category mapping, so any item carrying one is
            // sent with "cat" 4.
            if (!TextUtils.isEmpty(pushTaskInfo.packageName)) {
                json.put("pkg", pushTaskInfo.packageName);
                json.put("v", pushTaskInfo.versionCode);
                json.put("cat", 4);
            }
            json.put("n", shortPath);
        } catch (JSONException e) {
        }
        return json;
    }

    public static JSONObject fileToJson(File file, long cid, Context context) {
        String shortPath;
        // Trims the same way as itemToJson. A 300-character path keeps characters 46 to 299, 254
        // in all, while a path of exactly 255 stays whole.
        String absolutePath = file.getAbsolutePath();
        if (absolutePath == null || absolutePath.length() <= 255) {
            shortPath = absolutePath;
        } else {
            shortPath = absolutePath.substring(absolutePath.length() - 254);
        }
        JSONObject json = new JSONObject();
        try {
            json.put("s", file.length());
            json.put("t", file.getName());
            json.put("cat", 0);
            if (file.getName().endsWith(".apk")) {
                // Any failure reading the archive is caught here, a null PackageInfo included.
                // That leaves neither "pkg" nor "v" set and "cat" at 0.
                try {
                    PackageInfo packageArchiveInfo = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                    json.put("pkg", packageArchiveInfo.packageName);
                    json.put("v", packageArchiveInfo.versionCode);
                    json.put("cat", 4);
                } catch (Exception e) {
                }
            }
            json.put("n", shortPath);
        } catch (JSONException e) {
        }
        return json;
    }
}
