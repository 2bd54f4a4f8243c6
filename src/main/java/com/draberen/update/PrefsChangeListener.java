/*
 * Passes changes to the need_update preference on to the NeedUpdateListener held by UpdatePrefs,
 * reading the new value with false as the default. It ignores other keys and does nothing while no
 * listener is set.
 */
package com.draberen.update;

import android.content.SharedPreferences;

class PrefsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener
{
    final UpdatePrefs updatePrefs;

    PrefsChangeListener(UpdatePrefs updatePrefs)
    {
        this.updatePrefs = updatePrefs;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        if ("need_update".equals(key) && (null != updatePrefs.listener))
        {
            updatePrefs.listener.onNeedUpdateChanged(sharedPreferences.getBoolean(key, false));
        }
    }
}
