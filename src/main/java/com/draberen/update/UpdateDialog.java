/*
 * Runs an update check: start tests the network on the calling thread, fetches and parses the
 * update info on a new thread, and hands the result back to the main thread through a Handler.
 * onChecked records the check in UpdatePrefs, compares version codes, and builds a dialog whose
 * positive button installs a package that is already downloaded with a matching MD5, or downloads
 * it otherwise. A forced update gets an exit button and no cancel, and dismiss keeps a
 * retry-or-exit dialog up in its place. The dialog listeners call back into dismiss, exitApp,
 * isDownloaded and install.
 */
package com.draberen.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.brivanix.transfer.io.FileHasher;

import java.io.InputStream;
import java.util.Timer;

/**
 * Checks the update info at url in the background and, when it names a version newer than
 * versionCode, offers to download or install it. userRequested marks a check the user asked for: only
 * then are "no network", "latest version" and failures told, and a muted dialog still shows.
 */
public class UpdateDialog
{
    final Activity         context;

    /**
     * Set from the fetched info in onChecked; dismiss reads it to decide whether a follow-up
     * dialog shows.
     */
    boolean                forceUpdate;

    private final String   url;

    private final boolean  userRequested;

    private final String   appName;

    private final long     versionCode;

    private boolean        enabled;

    private int            messageResId;

    private UpdateInfo     info;

    private AlertDialog    alertDialog;

    public UpdateDialog(Activity activity, String url, boolean userRequested, String appName, long versionCode)
    {
        this.context = activity;
        this.url = url;
        this.userRequested = userRequested;
        this.appName = appName;
        this.versionCode = versionCode;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public void setMessage(int resId)
    {
        this.messageResId = resId;
    }

    public void start()
    {
        // enabled starts false, so setEnabled(true) must come before start or nothing happens.
        if (!enabled)
        {
            return;
        }
        if (!DownloadUtils.isNetworkAvailable(context))
        {
            if (userRequested)
            {
                Toast.makeText(context, UpdateStringRes.no_network, Toast.LENGTH_LONG).show();
            }
            return;
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread()
        {
            @Override
            public void run()
            {
                // Runs off the main thread; the result, null included, goes back through the
                // main-looper handler.
                final UpdateInfo fetched = fetchInfo();
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onChecked(fetched);
                    }
                });
            }
        }.start();
    }

    private UpdateInfo fetchInfo()
    {
        InputStream is = new UrlStreamLoader().fetchStream(url);
        if (is == null)
        {
            return null;
        }
        // try-with-resources closes the stream; a parse failure gives null, the same as a missing
        // stream.
        try (InputStream in = is)
        {
            return JSON.parseObject(in, UpdateInfo.class);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private void onChecked(UpdateInfo fetched)
    {
        // The activity may finish while the fetch runs; in that case no toast or dialog is shown.
        if (context.isFinishing())
        {
            return;
        }
        if (fetched == null || fetched.getUrl() == null)
        {
            if (userRequested)
            {
                Toast.makeText(context, UpdateStringRes.check_update_fail, Toast.LENGTH_LONG).show();
            }
            return;
        }
        UpdatePrefs prefs = UpdatePrefs.getInstance(context);
        prefs.setUpdateTime(System.currentTimeMillis());
        // Example: an installed 2120410 and a fetched 2120420 give true; equal codes give false.
        boolean needUpdate = fetched.getVersionCode() > versionCode;
        prefs.setNeedUpdate(needUpdate);
        if (!needUpdate)
        {
            if (userRequested)
            {
                Toast.makeText(context, UpdateStringRes.no_updated_version, Toast.LENGTH_LONG).show();
            }
            return;
        }
        info = fetched;
        forceUpdate = fetched.isForceUpdate();
        // An automatic, unforced check shows a dialog only while the prefs allow it.
        if (!userRequested && !forceUpdate && !prefs.isShowDialog())
        {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(appName).setMessage(messageResId)
                .setPositiveButton(isDownloaded(context, info.getUrl(), info.getMd5()) ? UpdateStringRes.update_install
                        : UpdateStringRes.update_download, new UpdateDialogOkListener(this, info));
        if (forceUpdate)
        {
            // A forced update can't be closed by back or an outside touch; the only ways out are
            // its two buttons.
            builder.setNegativeButton(UpdateStringRes.dialog_exit_btn, new UpdateDialogExitListener(this, true)).setCancelable(false);
        }
        else
        {
            builder.setNegativeButton(UpdateStringRes.update_cancel, new UpdateDialogNeverShowListener(this));
        }
        alertDialog = builder.show();
    }

    /**
     * A forced update keeps a dialog up while it downloads: retry or exit.
     */
    void dismiss()
    {
        // alertDialog is set only once onChecked has shown a dialog, so this must be called only
        // after that.
        alertDialog.dismiss();
        if (forceUpdate)
        {
            alertDialog = new AlertDialog.Builder(context).setTitle(appName).setMessage(UpdateStringRes.updating)
                    .setPositiveButton(UpdateStringRes.update_download, new UpdateDialogRetryListener(this, info))
                    .setNegativeButton(UpdateStringRes.dialog_exit_btn, new UpdateDialogCancelListener(this))
                    .setCancelable(false).show();
        }
    }

    void exitApp()
    {
        context.finish();
        // The exit task runs on a Timer thread 500 ms after finish.
        new Timer().schedule(new UpdateDialogExitTask(this), 500L);
    }

    /**
     * True when the package of url is already downloaded and its MD5 matches md5.
     */
    boolean isDownloaded(Context context, String url, String md5)
    {
        // A null md5 counts as not downloaded; the comparison ignores case, so upper- and
        // lower-case hex digests match.
        return md5 != null && md5.equalsIgnoreCase(FileHasher.getFileHash(DownloadUtils.packageFile(context, url).getPath(), false));
    }

    void install(Context context, String url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(DownloadUtils.packageFile(context, url)), "application/vnd.android.package-archive");
        // NEW_TASK lets the install start from a Context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
