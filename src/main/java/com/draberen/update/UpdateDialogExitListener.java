/*
 * A button handler that calls exitApp on its UpdateDialog only if it was built with exit set to
 * true; with false a click has no effect here.
 */
package com.draberen.update;

import android.content.DialogInterface;

class UpdateDialogExitListener implements DialogInterface.OnClickListener
{
    final boolean      exit;

    final UpdateDialog dialog;

    UpdateDialogExitListener(UpdateDialog dialog, boolean exit)
    {
        this.dialog = dialog;
        this.exit = exit;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if (exit)
        {
            this.dialog.exitApp();
        }
    }
}
