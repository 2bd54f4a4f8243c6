/*
 * Holds int constants with no methods. Every value is distinct and lies between 2131492864 and
 * 2131493015, the highest of the four ID bands. Related names mostly share short consecutive runs,
 * but several groups are declared out of numeric order.
 */
package com.draberen.followus;

public final class ViewIds {

    /**
     * The five social and follow_us values share the run 2131492913 to 917. btn_ok follows at 918.
     */
    public static final int social_account=2131492915;
    public static final int social_title=2131492914;
    public static final int follow_us_list=2131492917;
    public static final int follow_us_title=2131492916;
    public static final int follow_us_item=2131492913;
    
    public static final int btn_ok=2131492918;
    
    public static final int quickbar_right_grid_view=2131492974;
    public static final int quickbar_left_letters_bar=2131492975;
    
    public static final int share_cancel = 2131492993;
    
    /**
     * The five item_check values are consecutive in declaration order, from 2131492937 to 941.
     */
    public static final int item_check_left_icon = 2131492937;
    public static final int item_check_icon = 2131492938;
    public static final int item_check_text_layout = 2131492939;
    public static final int item_check_title = 2131492940;
    public static final int item_check_summary = 2131492941;
    
    /**
     * item_switch_title holds the lowest value of this group, 942, although it is declared third.
     * Icon, summary and switch follow at 943 to 945.
     */
    public static final int item_switch_icon=2131492943;
    public static final int item_switch_summary=2131492944;
    public static final int item_switch_title=2131492942;
    public static final int item_switch=2131492945;
    
    /**
     * The item_text values run from 2131492946 to 950 in the order title_summary_layout, title,
     * summary, arrow, subtitle. That differs from the order declared here.
     */
    public static final int item_text_title_summary_layout=2131492946;
    public static final int item_text_summary=2131492948;
    public static final int item_text_title=2131492947;
    public static final int item_text_arrow=2131492949;
    public static final int item_text_subtitle=2131492950;
    
    public static final int title = 2131492955;
    public static final int btn_cancel_left = 2131492953;
    public static final int btn_cancel_right = 2131492954;
    public static final int content_list = 2131492956;
    /**
     * top, middle, bottom and single take the four lowest values in the class, 2131492864 to 867,
     * in that order.
     */
    public static final int top = 2131492864;
    public static final int middle = 2131492865;
    public static final int bottom = 2131492866;
    public static final int single = 2131492867;
    
    /**
     * share_title at 2131492992 and share_cancel at 993 come just before this run. layout_share
     * then runs through share_facebook from 994 to 2131493000.
     */
    public static final int layout_share=2131492994;
    public static final int share_title=2131492992;
    public static final int share_weibo=2131492995;
    public static final int share_weixin=2131492996;
    public static final int share_twitter=2131492997;
    public static final int share_qzone=2131492998;
    public static final int share_weixin_timeline=2131492999;
    public static final int share_facebook=2131493000;
    
    /**
     * message is one above progress_dialog_title, 2131493002 against 001, although it is declared
     * first.
     */
    public static final int message = 2131493002;
    public static final int progress_dialog_title = 2131493001;
    
    /**
     * The seven surname values run from 2131493003 to 009. The masks sit at 006 and 007, then the
     * bottom arrow at 008 and the top arrow at 009.
     */
    public static final int surname_container=2131493003;
    public static final int surname_content_frame = 2131493004;
    public static final int surname_content=2131493005;
    
    public static final int surname_popup_top_arrow=2131493009;
    public static final int surname_popup_bottom_arrow=2131493008;
    
    public static final int surname_top_mask=2131493006;
    public static final int surname_bottom_mask=2131493007;
    
    /**
     * tv_title, btn_back and place_holder are consecutive, from 2131493013 to 015.
     */
    public static final int tv_title = 2131493013;
    
    public static final int btn_back=2131493014;
    public static final int place_holder= 2131493015;
    
}
