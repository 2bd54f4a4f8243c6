/*
 * Holds style and theme resource IDs as compile-time int constants, sorted by name, for callers
 * that apply a style or theme by ID.
 */
package com.draberen.feedbackhelper;

/**
 * Only a holder of static fields. Each value must equal the ID the compiled resources give that
 * style, and because constant ints are copied into the classes that read them, those classes need
 * recompiling after a value changes.
 */
public final class StyleIds {
    public static final int AppTheme = 0x7f090002;
    public static final int BugTheme = 0x7f090003;
    public static final int FeedBackAlertDialogTheme = 0x7f090004;
    public static final int Light_TitleBarStyle = 0x7f090005;
    public static final int Light_TitleButtonStyle = 0x7f090006;
    public static final int MenuDialogTheme = 0x7f090007;
    public static final int ProviderIcon = 0x7f090009;
    public static final int SOCIALSHARING_NotifyUploadProgress_Message = 0x7f09000a;
    public static final int SOCIALSHARING_SetProfile = 0x7f09000b;
    public static final int SOCIALSHARING_UploadErrorDlg = 0x7f09000c;
    public static final int SOCIALSHARING_UploadErrorDlg_ImageThumb = 0x7f09000d;
    public static final int SOCIALSHARING_UploadErrorDlg_TextMessage = 0x7f09000e;
    public static final int SettingItemHeaderStyle = 0x7f090011;
    public static final int SettingItemSwitchStyle = 0x7f090012;
    public static final int SettingItemTextShadowStyle = 0x7f090013;
    public static final int SettingItemTipsStyle = 0x7f090014;
    public static final int SettingItemTitleStyle = 0x7f090015;
    public static final int ShareDialogTheme = 0x7f090016;
    public static final int ShareItemStyle = 0x7f090017;
    public static final int accountSetupText = 0x7f090018;
    public static final int feedback_editAccountInfoTextStyle = 0x7f090019;
    public static final int pop_info_dialog_style = 0x7f09001c;
    public static final int reportSenderText = 0x7f09001d;
}
