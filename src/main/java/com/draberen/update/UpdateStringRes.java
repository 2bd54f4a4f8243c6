/*
 * Declares string resource ids for the update package as static final int constants, which are
 * copied into any code that reads them at compile time.
 */
package com.draberen.update;

public final class UpdateStringRes {

    public static final int action_settings=2131230889;

    public static final int app_name=2131230790;

    public static final int auto_update_var_mobile=2131230784;

    public static final int auto_update_var_wifi=2131230722;

    public static final int check_update=2131230726;

    public static final int check_update_fail=2131230727;

    public static final int check_update_message=2131230785;

    public static final int dialog_exit_btn=2131230786;

    public static final int force_update__var_mobile=2131230750;

    public static final int force_update__var_wifi=2131230751;

    public static final int hello_world=2131230899;

    /**
     * This id is the toast text that UpdateDialogOkListener and UpdateDialogRetryListener show
     * when no network is available.
     */
    public static final int no_network=2131230758;

    public static final int no_updated_version=2131230759;

    /**
     * The four os_update_dlg ids run one after another, from the cancel button through the title.
     */
    public static final int os_update_dlg_cancel_btn=2131230900;

    public static final int os_update_dlg_msg=2131230901;

    public static final int os_update_dlg_ok_btn=2131230902;

    public static final int os_update_dlg_title=2131230903;

    public static final int ota_upate_hint=2131230762;

    public static final int system_downloader_err=2131230777;

    public static final int update_cancel=2131230780;

    public static final int update_download=2131230781;

    public static final int update_install=2131230782;

    public static final int updating=2131230878;
}
