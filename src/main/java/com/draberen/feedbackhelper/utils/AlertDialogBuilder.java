/*
 * Adds nothing to AlertDialog.Builder; it only gives the feedback screen a builder type of its
 * own.
 */
package com.draberen.feedbackhelper.utils;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The feedback screen's alert dialogs.
 */
public class AlertDialogBuilder extends AlertDialog.Builder {

    public AlertDialogBuilder(Context context) {
        super(context);
    }
}
