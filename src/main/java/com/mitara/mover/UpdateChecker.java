package com.mitara.mover;

import android.app.Activity;

import com.draberen.update.UpdateDialog;

public class UpdateChecker {

    /**
     * Each call builds and starts a new dialog. userRequested is passed to UpdateDialog unchanged. The
     * system property mover.update_url, when set, replaces the update URL (runs and tests set it).
     */
    public static void showUpdateDialog(Activity activity, boolean userRequested) {
        UpdateDialog updateDialog = new UpdateDialog(activity,
                System.getProperty("mover.update_url", "http://update.example/app/update_info"), userRequested,
                activity.getString(R.string.app_name), 2120419L);
        updateDialog.setEnabled(true);
        updateDialog.setMessage(R.string.check_update_message);
        updateDialog.start();
    }
}
