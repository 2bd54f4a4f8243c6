/*
 * Handles a confirm click on the update dialog in three ways. With no network it only shows the
 * no_network toast. If isDownloaded reports the info's URL and MD5 as present, it installs from
 * that URL. Otherwise it starts a download, saves the returned download id in UpdatePrefs, and
 * dismisses the dialog.
 */
package com.draberen.update;

import android.content.DialogInterface;
import android.widget.Toast;

class UpdateDialogOkListener implements DialogInterface.OnClickListener
{
    final UpdateDialog dialog;

    final UpdateInfo   info;

    UpdateDialogOkListener(UpdateDialog dialog, UpdateInfo info)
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
                // For a non-forced update, show_dialog is set back to true, which replaces a false
                // stored earlier by the never-show button; forced updates leave the flag as it is.
                if (!this.dialog.forceUpdate)
                {
                    UpdatePrefs.getInstance(this.dialog.context).setShowDialog(true);
                }
                // Only the download branch dismisses the dialog; the no-network and install paths
                // leave it open.
                this.dialog.dismiss();
            }
        }
    }
}
