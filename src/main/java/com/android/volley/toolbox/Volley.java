/*
 * Builds a RequestQueue backed by a disk cache and a network stack chosen from the platform level,
 * already started. The one-argument form passes a null stack so that the default selection
 * applies.
 */
package com.android.volley.toolbox;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Build;

import com.android.volley.RequestQueue;

import java.io.File;

public class Volley {

    public static RequestQueue newRequestQueue(Context context) {
        return newRequestQueue(context, null);
    }

    public static RequestQueue newRequestQueue(Context context, HttpStack stack) {
        File cacheDir = new File(context.getCacheDir(), "volley");
        String defaultUserAgent = "volley/0";

        String userAgent;
        try {
            String packageName = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            // The user agent is the package name plus the version code, so a version code of 12
            // gives "<package>/12". It is only used by the HttpClient stack below.
            userAgent = packageName + "/" + packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            userAgent = defaultUserAgent;
        }

        if (stack == null) {
            // API level 9 and up uses HurlStack. Older levels use an AndroidHttpClient carrying
            // the computed user agent.
            if (Build.VERSION.SDK_INT >= 9) {
                stack = new HurlStack();
            } else {
                stack = new HttpClientStack(AndroidHttpClient.newInstance(userAgent));
            }
        }

        BasicNetwork network = new BasicNetwork(stack);
        // The cache lives in a "volley" folder under the app cache dir. start() is called on the queue
        // before it is returned.
        RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir), network);
        queue.start();
        return queue;
    }
}
