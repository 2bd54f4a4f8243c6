package com.mitara.mover;

import android.app.Activity;

import com.draberen.update.UpdateDialog;

public class UpdateChecker {

    /**
     * Each call builds and starts a new dialog. canceled is passed to UpdateDialog unchanged.
     */
    public static void showUpdateDialog(Activity activity, boolean canceled) {
        UpdateDialog updateDialog = new UpdateDialog(activity,
                "http://update.example/app/update_info", canceled,
                activity.getString(R.string.app_name), 2120419L);
        updateDialog.setEnabled(true);
        updateDialog.setMessage(R.string.check_update_message);
        updateDialog.start();
    }
}
