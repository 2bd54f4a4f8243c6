package com.draberen.followus;

/**
 * Holds int constants used as string resource IDs. FollowUsModel passes the follow_weixin,
 * follow_weibo and follow_website values to Resources.getString. All values are distinct and lie
 * between 2131230725 and 2131230906. That band is above LayoutIds and below ViewIds. The fields
 * are grouped by topic, not by number.
 */
public final class StringIds {

    public static final int follow_email_title=2131230831;

    public static final int share_text = 2131230866;
    public static final int cancel_text = 2131230725;
    
    /**
     * Each title pairs with the content line beneath it. FollowUsModel reads these three pairs in
     * weixin, weibo, website order. The titles descend from 2131230749 to 747 while the contents
     * descend from 898 to 896.
     */
    public static final int follow_weixin_title=2131230749;
    public static final int follow_weixin_content=2131230898;
    public static final int follow_weibo_title=2131230748;
    public static final int follow_weibo_content=2131230897;
    public static final int follow_website_title=2131230747;
    public static final int follow_website_content=2131230896;
    public static final int follow_email_content=2131230895;
    
    public static final int share_dialog_send_method=2131230904;
    public static final int send_email=2131230864;
    
    /**
     * The four follow_dialog values are consecutive, descending from 2131230746 to 743 in
     * declaration order.
     */
    public static final int follow_dialog_weixin_title_text=2131230746;
    public static final int follow_dialog_weibo_title_text=2131230745;
    public static final int follow_dialog_coyp_toast_text=2131230744;
    public static final int follow_dialog_coyp_text=2131230743;
    
    /**
     * we_chat and we_chat_timeline are one apart, at 2131230886 and 887. weibo takes the next
     * value, 888.
     */
    public static final int weibo=2131230888;
    public static final int we_chat=2131230886;
    public static final int we_chat_timeline=2131230887;
    public static final int facebook=2131230892;
    public static final int twitter=2131230906;
    public static final int qzone=2131230853;

    public static final int missing_name = 2131230842;
    
    public static final int title_button_text_back = 2131230779;

    public static final int emergency_call_dialog_number_for_display = 2131230825;
    
    public static final int setting_follow_title=2131230776;
    
    
    /** default sim name */
    public static final int default_sim_name=2131230815;
}
