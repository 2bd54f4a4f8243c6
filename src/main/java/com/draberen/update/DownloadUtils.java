/*
 * Checks connectivity and queues package downloads with the system DownloadManager, saving each
 * file under the app's external Downloads folder. packageFile names the file after the URL's last
 * path segment, so the download target and later lookups point to the same file.
 */
package com.draberen.update;

import android.app.DownloadManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class DownloadUtils
{
    public static boolean isNetworkAvailable(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // False when no network is active or the active one is not connected.
        return info != null && info.isConnected();
    }

    /**
     * Hands the package to the system downloader; it lands at packageFile(context, url).
     */
    public static long startDownload(Context context, String url)
    {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, packageFile(context, url).getName());
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Returns the DownloadManager's id for the queued download.
        return dm.enqueue(request);
    }

    static File packageFile(Context context, String url)
    {
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), Uri.parse(url).getLastPathSegment());
    }
}
