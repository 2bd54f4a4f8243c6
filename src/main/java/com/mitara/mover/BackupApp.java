/*
 * Keeps a static reference to the running application for app-wide context and string lookups,
 * applies the language saved through MoverUtils to the resources, and starts the transfer layer.
 * The getters return null until onCreate has run.
 */
package com.mitara.mover;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.mitara.mover.backup.MoverUtils;
import com.mitara.mover.transfer2.TransferInitializer;

import java.util.Locale;

/**
 * The application: one static instance behind every getter, started transfer layer and the saved
 * language applied at start.
 */
public class BackupApp extends Application {
    private static BackupApp instance;
    private static volatile boolean foreground;

    public static BackupApp getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static String getAppString(int resId) {
        return instance.getString(resId);
    }

    public static void setForeground(boolean isForeground) {
        foreground = isForeground;
    }

    /**
     * Index as ChooseLanguageActivity stores it: 0 system, 1 English, 2 simplified Chinese.
     */
    private void applySavedLocale() {
        int index = MoverUtils.getLocale(this);
        if (index == 0) {
            return;
        }
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        // Any index other than 0 and 1 selects simplified Chinese.
        configuration.locale = index == 1 ? Locale.ENGLISH : Locale.SIMPLIFIED_CHINESE;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // instance is assigned first so that the static getters work for the steps that follow.
        instance = this;
        applySavedLocale();
        TransferInitializer.init(this);
    }
}
