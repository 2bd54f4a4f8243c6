/*
 * A button handler that calls exitApp on the UpdateDialog it was built with, whichever button was
 * pressed.
 */
package com.draberen.update;

import android.content.DialogInterface;

class UpdateDialogCancelListener implements DialogInterface.OnClickListener
{
    final UpdateDialog dialog;

    UpdateDialogCancelListener(UpdateDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        this.dialog.exitApp();
    }
}
