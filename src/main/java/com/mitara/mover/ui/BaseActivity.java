/*
 * Base for activities that follow the app's locale setting: it records the locale index at
 * creation and rebuilds the activity on resume if the index has changed since then.
 */
package com.mitara.mover.ui;

import android.app.Activity;
import android.os.Bundle;

import com.mitara.mover.backup.MoverUtils;

public class BaseActivity extends Activity {
    private int localeIndex;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localeIndex = MoverUtils.getLocale(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (localeIndex != MoverUtils.getLocale(this)) {
            recreate();
        }
    }
}
