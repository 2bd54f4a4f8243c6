/*
 * A button handler that stores show_dialog as false through UpdatePrefs, but only when the
 * dialog's forceUpdate is false, so forced updates leave the stored flag unchanged.
 */
package com.draberen.update;

import android.content.DialogInterface;

class UpdateDialogNeverShowListener implements DialogInterface.OnClickListener
{
    final UpdateDialog dialog;

    UpdateDialogNeverShowListener(UpdateDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if (!this.dialog.forceUpdate)
        {
            UpdatePrefs.getInstance(this.dialog.context).setShowDialog(false);
        }
    }
}
