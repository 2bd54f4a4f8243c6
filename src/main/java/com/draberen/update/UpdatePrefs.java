/*
 * Wraps the private version_update SharedPreferences file in a singleton that is created on first
 * use and stores the update time, the show_dialog flag, the download id and the need_update flag.
 * Creating the singleton registers a PrefsChangeListener, which passes need_update changes to
 * whatever NeedUpdateListener is set. Each setter saves with commit, which writes to disk before
 * it returns.
 */
package com.draberen.update;

import android.content.Context;
import android.content.SharedPreferences;

public class UpdatePrefs
{
    private static UpdatePrefs                      instance;

    private SharedPreferences                       prefs;

    NeedUpdateListener                              listener;

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; without
     * this reference the listener could be garbage collected and stop receiving changes.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    private UpdatePrefs()
    {
    }

    /**
     * Only the Context from the first call is used to open the file; later calls return the same
     * instance and ignore their argument.
     */
    public static UpdatePrefs getInstance(Context context)
    {
        if (null == instance)
        {
            instance = new UpdatePrefs();
            instance.initPrefs(context);
        }
        return instance;
    }

    private void initPrefs(Context context)
    {
        this.prefs = context.getSharedPreferences("version_update", Context.MODE_PRIVATE);
        prefsListener = new PrefsChangeListener(this);
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
    }

    private SharedPreferences getPrefs()
    {
        return prefs;
    }

    public void setUpdateTime(long time)
    {
        getPrefs().edit().putLong("update_time", time).commit();
    }

    public void setListener(NeedUpdateListener l)
    {
        this.listener = l;
    }

    public void setShowDialog(boolean show)
    {
        getPrefs().edit().putBoolean("show_dialog", show).commit();
    }

    public boolean isShowDialog()
    {
        // Defaults to true, so the dialog counts as shown until a false is stored.
        return getPrefs().getBoolean("show_dialog", true);
    }

    public long getDownloadId()
    {
        // Returns -1 when no download id has been stored.
        return getPrefs().getLong("download_id", -1L);
    }

    public void setDownloadId(long downloadId)
    {
        getPrefs().edit().putLong("download_id", downloadId).commit();
    }

    public void setNeedUpdate(boolean needUpdate)
    {
        getPrefs().edit().putBoolean("need_update", needUpdate).commit();
    }
}
