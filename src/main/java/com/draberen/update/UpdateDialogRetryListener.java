/*
 * Handles a retry click with the same checks in the same order as the confirm handler. No network
 * shows a toast and nothing else. A package that isDownloaded reports as matching the URL and MD5
 * is installed. Otherwise a new download starts, its id replaces the stored one in UpdatePrefs,
 * and the dialog is dismissed.
 */
package com.draberen.update;

import android.content.DialogInterface;
import android.widget.Toast;

class UpdateDialogRetryListener implements DialogInterface.OnClickListener
{
    final UpdateDialog dialog;

    final UpdateInfo   info;

    UpdateDialogRetryListener(UpdateDialog dialog, UpdateInfo info)
    {
        this.dialog = dialog;
        this.info = info;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if (!DownloadUtils.isNetworkAvailable(this.dialog.context))
        {
            Toast.makeText(this.dialog.context, UpdateStringRes.no_network, Toast.LENGTH_LONG).show();
        }
        else
        {
            if (this.dialog.isDownloaded(this.dialog.context, info.getUrl(), info.getMd5()))
            {
                this.dialog.install(this.dialog.context, info.getUrl());
            }
            else
            {
                long downloadId = DownloadUtils.startDownload(this.dialog.context, info.getUrl());
                UpdatePrefs.getInstance(this.dialog.context).setDownloadId(downloadId);
                // Resetting show_dialog to true here applies only when forceUpdate is false.
                if (!this.dialog.forceUpdate)
                {
                    UpdatePrefs.getInstance(this.dialog.context).setShowDialog(true);
                }
                // The dialog is dismissed only after a download starts; on a toast or an install
                // it stays open.
                this.dialog.dismiss();
            }
        }
    }
}
