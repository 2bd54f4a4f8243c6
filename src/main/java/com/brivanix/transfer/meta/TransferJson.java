package com.brivanix.transfer.meta;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.brivanix.transfer.io.PushTaskFactory.PushTaskInfo;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferJson {
    /**
     * Matches case-insensitively: image 1, audio 2, video 3, app 4; anything else, null included,
     * gives 0.
     */
    private static int mediaCategory(String str) {
        if ("app".equalsIgnoreCase(str)) {
            return 4;
        }
        if ("audio".equalsIgnoreCase(str)) {
            return 2;
        }
        if ("video".equalsIgnoreCase(str)) {
            return 3;
        }
        return "image".equalsIgnoreCase(str) ? 1 : 0;
    }

    /**
     * A JSONException is swallowed, so the caller may get an object with only some of the fields
     * set.
     */
    public static JSONObject itemToJson(PushTaskInfo pushTaskInfo, long j) {
        String str = pushTaskInfo.path;
        // Overlong paths keep only their last 254 characters
        String stringBuilder = (str == null || str.length() <= 255) ? str : new StringBuilder(str.substring(str.length() - 254)).toString();
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("s", pushTaskInfo.size);
            jSONObject.put("t", pushTaskInfo.name);
            jSONObject.put("cat", mediaCategory(pushTaskInfo.category));
            if (!TextUtils.isEmpty(pushTaskInfo.packageName)) {
                jSONObject.put("pkg", pushTaskInfo.packageName);
                jSONObject.put("v", pushTaskInfo.versionCode);
                // A non-empty package name always overrides the category mapped above with 4.
                jSONObject.put("cat", 4);
            }
            jSONObject.put("n", stringBuilder);
        } catch (JSONException e) {
        }
        return jSONObject;
    }

    public static JSONObject fileToJson(File file, long j, Context context) {
        String toString;
        String absolutePath = file.getAbsolutePath();
        // A 300-character path keeps characters 46 to 299; a path of exactly 255 characters is
        // kept whole.
        if (absolutePath == null || absolutePath.length() <= 255) {
            toString = absolutePath;
        } else {
            toString = new StringBuilder(absolutePath.substring(absolutePath.length() - 254)).toString();
        }
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("s", file.length());
            jSONObject.put("t", file.getName());
            jSONObject.put("cat", 0);
            if (file.getName().endsWith(".apk")) {
                try {
                    // If the archive cannot be parsed, the null result throws here before any put,
                    // leaving no "pkg" and "cat" at 0.
                    PackageInfo packageArchiveInfo = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 1);
                    jSONObject.put("pkg", packageArchiveInfo.packageName);
                    jSONObject.put("v", packageArchiveInfo.versionCode);
                    jSONObject.put("cat", 4);
                } catch (Exception e) {
                }
            }
            jSONObject.put("n", toString);
        } catch (JSONException e2) {
        }
        return jSONObject;
    }
}
