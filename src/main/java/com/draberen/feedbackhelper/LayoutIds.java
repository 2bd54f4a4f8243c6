/*
 * Holds layout resource IDs as compile-time int constants, one per layout, which callers hand to a
 * LayoutInflater; ProblemDescriptionFragment inflates fragment_problem_description this way.
 * Because each is a static final int with a constant value, Java copies the number into every
 * class that reads it, so a changed value only takes effect once those callers are recompiled.
 */
package com.draberen.feedbackhelper;

/**
 * Only the static fields are used, never an instance; each value must equal the ID the app's
 * compiled resources give that layout, or inflation finds a different layout or none.
 */
public final class LayoutIds {
    public static final int custom_dialog_layout = 0x7f030004;
    public static final int feedback_activity = 0x7f030005;
    public static final int feedback_item_bottom_shadow_layout = 0x7f030006;
    public static final int feedback_title_bar_shadow = 0x7f030007;
    public static final int feedback_title_layout = 0x7f030008;
    public static final int fragment_problem_description = 0x7f03000d;
    public static final int grid_view_item = 0x7f030010;
    public static final int item_check_layout = 0x7f030011;
    public static final int item_switch_layout = 0x7f030012;
    public static final int item_text_layout = 0x7f030013;
    public static final int menu_dialog = 0x7f030015;
    public static final int menu_dialog_cancel_button = 0x7f030016;
    public static final int menu_dialog_list_item = 0x7f030017;
    public static final int menu_dialog_list_multi_item = 0x7f030018;
    public static final int quickbar_ex = 0x7f030021;
    public static final int setting_item_popup_info_view = 0x7f030025;
    public static final int setting_share = 0x7f030026;
    public static final int smartisan_progress_dialog = 0x7f030027;
    public static final int surname_flow_popup = 0x7f030028;
    public static final int surname_popup = 0x7f030029;
    public static final int surname_popup_item = 0x7f03002a;
    public static final int surname_popup_item_ex = 0x7f03002b;
    public static final int surname_second_popup = 0x7f03002c;
    public static final int surname_second_popup_ex = 0x7f03002d;
    public static final int title_layout = 0x7f030030;
}
