/*
 * Declares string resource ids as static final int constants that are copied into the code that
 * reads them at compile time, so that code must be rebuilt if the packaged ids change.
 */
package com.draberen.resources;

public final class StringRes {
    public static final int more_apps_title= 2131230754;

    public static final int app_install_txt= 2131230720;

    public static final int app_open_txt= 2131230721;

    /**
     * The app entries come in pairs for each name from calendar through reader: an _app_txt id and
     * a _des_txt id.
     */
    public static final int calendar_app_txt= 2131230723;

    public static final int calendar_des_txt= 2131230724;

    public static final int clock_app_txt= 2131230728;

    public static final int clock_des_txt= 2131230729;

    /**
     * The four download_dialog ids run one after another, from cancel through title.
     */
    public static final int download_dialog_cancel= 2131230730;

    public static final int download_dialog_download= 2131230731;

    public static final int download_dialog_message= 2131230732;

    public static final int download_dialog_title= 2131230733;

    public static final int download_no_net= 2131230734;

    public static final int downloading_message= 2131230735;

    public static final int email_app_txt= 2131230736;

    public static final int email_des_txt= 2131230737;

    public static final int launcher_app_txt= 2131230752;

    public static final int launcher_des_txt= 2131230753;

    public static final int mover_app_txt= 2131230755;

    public static final int mover_des_txt= 2131230756;

    public static final int network_error_message= 2131230757;

    public static final int notes_app_txt= 2131230760;

    public static final int notes_des_txt= 2131230761;

    public static final int reader_app_txt= 2131230772;

    public static final int reader_des_txt= 2131230773;

    public static final int system_downloader_error= 2131230778;
}
