package com.android.volley.toolbox;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Build;

import com.android.a.a.a_2;
import com.android.a.a.c;
import com.android.a.a.f;
import com.android.a.a.i;
import com.android.a.a.j;
import com.android.a.p;

import java.io.File;

public class Volley {

    public static p a(Context context) {
        return a(context, (i)null);
    }

    /**
     * When stack is null, the SDK level picks one. A stack that is passed in is used as is.
     */
    public static p a(Context context, i stack) {
        File cacheDir = new File(context.getCacheDir(), "volley");
        String defaultUserAgent = "volley/0";

        // User agent is "packageName/versionCode", e.g. "pkg/12", or "volley/0" when the package
        // lookup fails. Only the pre-9 stack uses it.
        String userAgent;
        try {
            String packageName = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            StringBuilder builder = (new StringBuilder(String.valueOf(packageName))).append("/");
            int versionCode = packageInfo.versionCode;
            userAgent = builder.append(versionCode).toString();
        } catch (PackageManager.NameNotFoundException e) {
            userAgent = defaultUserAgent;
        }

        if (stack == null) {
            if (Build.VERSION.SDK_INT >= 9) {
                stack = new j();
            } else {
                stack = new f(AndroidHttpClient.newInstance(userAgent));
            }
        }

        a_2 network = new a_2(stack);
        // The cache lives in a "volley" folder under the app cache dir. a() is called on the queue
        // before it is returned.
        p queue = new p(new c(cacheDir), network);
        queue.a();
        return queue;
    }
}
