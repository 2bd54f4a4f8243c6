/*
 * Holds drawable resource ids as literal ints for this package's widgets; LettersBar, for one,
 * decodes letters_bar_highlight_icon and letters_bar_dot and loads letters_bar_background. These
 * are literals, not references to a generated resource class, so each value names the intended
 * image only while the app's resource table gives it that same id. Most fields are compile-time
 * constants; a few are blank finals that the static initializer fills in.
 */
package mitara.widget;

/*
 * drawable 资源 id
 */
public final class DrawableIds {
    public static final int contact_picture = 2130837523;

    /**
     * The plain name and its _normal and _pressed variants are three different ids, not aliases.
     */
    public static final int quick_icon_delete_normal = 2130837666;
    public static final int quick_icon_delete_pressed = 2130837667;
    public static final int quick_icon_delete = 2130837665;

    public static final int progress_medium_mitara_dark = 2130837660;

    public static final int spinner_48_outer_mitara_dark = 2130837721;
    public static final int quickbar_dot = 2130837670;
    public static final int quickbar_highlight = 2130837673;
    public static final int quickbar_bg = 2130837668;
    public static final int quickbar_bg_down = 2130837669;

    /**
     * Six names (fb, pyq, wx, twitter, weibo, qzone) each pair a plain id with an _invail id
     * exactly one higher; a swapped pair still compiles and still resolves to a real resource, so
     * a mix-up shows only on screen.
     */
    public static final int fb = 2130837564;
    public static final int fb_invail = 2130837565;
    public static final int pyq = 2130837662;
    public static final int pyq_invail = 2130837663;
    public static final int wx = 2130837780;
    public static final int wx_invail = 2130837781;
    public static final int twitter = 2130837772;
    public static final int twitter_invail = 2130837773;
    public static final int weibo = 2130837777;
    public static final int weibo_invail = 2130837778;
    public static final int qzone = 2130837674;
    public static final int qzone_invail = 2130837675;

    /**
     * Sixteen ids whose values rise by one in suffix order; pwd_eye_open_close_anim is a separate
     * value outside that run.
     */
    public static final int eye_icon_0001 = 2130837548;
    public static final int eye_icon_0002 = 2130837549;
    public static final int eye_icon_0003 = 2130837550;
    public static final int eye_icon_0004 = 2130837551;
    public static final int eye_icon_0005 = 2130837552;
    public static final int eye_icon_0006 = 2130837553;
    public static final int eye_icon_0007 = 2130837554;
    public static final int eye_icon_0008 = 2130837555;
    public static final int eye_icon_0009 = 2130837556;
    public static final int eye_icon_0010 = 2130837557;
    public static final int eye_icon_0011 = 2130837558;
    public static final int eye_icon_0012 = 2130837559;
    public static final int eye_icon_0013 = 2130837560;
    public static final int eye_icon_0014 = 2130837561;
    public static final int eye_icon_0015 = 2130837562;
    public static final int eye_icon_0016 = 2130837563;
    public static final int pwd_eye_open_close_anim = 2130837661;
    
    public static final int smartisan_progress_dialog_bg = 2130837720;

    /**
     * Names ending in _down pair with the same name without it, such as menu_button and
     * menu_button_down, and each has its own value.
     */
    public static final int menu_head = 2130837650;
    public static final int menu_background = 2130837624;
    public static final int menu_button_red = 2130837631;
    public static final int menu_button_red_down = 2130837632;
    public static final int menu_button = 2130837629;
    public static final int menu_button_down = 2130837630;
    /**
     * Blank final filled in by the static initializer; because it is not a constant expression,
     * other classes read it at run time rather than inlining it, and it cannot be a switch case
     * label.
     */
    public static final int menu_dialog_background;
    public static final int share_bg = 2130837712;
    public static final int menu_cancel_button = 2130837633;
    public static final int share_title_bar = 2130837715;
    public static final int menu_cancel_button_down = 2130837634;
    public static final int share_cancel = 2130837713;
    public static final int share_cancel_down = 2130837714;
    public static final int menu_bg = 2130837625;
    public static final int menu_btn_back = 2130837626;
    public static final int menu_btn_red_back = 2130837628;
    public static final int menu_btn_cancel = 2130837627;
    
    /**
     * SIM slots 1 and 2 each have a plain and a _pressed id, plus one selector id per slot.
     */
    public static final int sim_1 = 2130837716;
    public static final int sim_1_pressed = 2130837717;
    
    public static final int sim_2 = 2130837718;
    public static final int sim_2_pressed = 2130837719;
    public static final int multi_sim_sub_1_selector = 2130837653;
    public static final int multi_sim_sub_2_selector = 2130837654;

    static {
        menu_dialog_background = 2130837635;
        letters_bar_background = 2130837603;
        letters_bar_dot = 2130837605;
        letters_bar_highlight_icon = 2130837606;
        switch_ex_bottom = 2130837749;
        switch_ex_frame = 2130837750;
        switch_ex_mask = 2130837751;
        switch_ex_unpressed = 2130837752;
    }

    public static final int badge_bg = 2130837511;

    /**
     * The gray, red and cancel buttons each have a base id followed by consecutive _normal and
     * _pressed ids.
     */
    public static final int menu_dialog_button_gray = 2130837636;
    public static final int menu_dialog_button_gray_normal = 2130837637;
    public static final int menu_dialog_button_gray_pressed = 2130837638;
    public static final int menu_dialog_button_red = 2130837639;
    public static final int menu_dialog_button_red_normal = 2130837640;
    public static final int menu_dialog_button_red_pressed = 2130837641;
    /**
     * Shares its name with LayoutIds.menu_dialog_cancel_button but not its value; that one is a
     * layout id and this one a drawable id, and the compiler will not catch a mix-up.
     */
    public static final int menu_dialog_cancel_button = 2130837642;
    public static final int menu_dialog_cancel_button_normal = 2130837643;
    public static final int menu_dialog_cancel_button_pressed = 2130837644;
    public static final int menu_dialog_head_background = 2130837645;
    public static final int menu_dialog_multi_item_bg_down = 2130837646;
    public static final int menu_dialog_multi_item_bg_normal = 2130837647;
    public static final int menu_dialog_multi_item_selector = 2130837648;
    public static final int menu_dialog_multi_list_bg = 2130837649;

    public static final int switch_ex_frame;
    public static final int switch_ex_mask;
    public static final int switch_ex_unpressed;
    public static final int switch_ex_bottom;

    public static final int link_icon = 2130837608;


    /**
     * letters_bar_background, letters_bar_highlight_icon and letters_bar_dot, the ones LettersBar
     * reads, are blank finals set in the static initializer; letters_bar_arrow and letters_bar_bg
     * are plain constants.
     */
    public static final int letters_bar_background;
    public static final int letters_bar_highlight_icon;
    public static final int letters_bar_arrow = 2130837602;
    public static final int letters_bar_dot;
    public static final int letters_bar_bg = 2130837604;

    public static final int surname_second_popup_ex_bg = 2130837748;


    public static final int quickbar_ex_alphabet_text_light_colorlist = 2130837672;

    public static final int quickbar_ex_alphabet_text_dark_colorlist = 2130837671;


    public static final int setting_share_cancel = 2130837709;

    public static final int roundphotobg = 2130837680;

    /**
     * The ok button has plain, _highlight and _disabled ids; the back button has only plain and
     * _highlight.
     */
    public static final int title_btn_back_highlight = 2130837757;
    public static final int title_btn_back = 2130837756;
    public static final int title_btn_ok_highlight = 2130837760;
    public static final int title_btn_ok_disabled = 2130837759;
    public static final int title_btn_ok = 2130837758;
	public static final int title_bar_bg = 2130837753;


    /**
     * Shares its name with ViewIds.item_text_arrow; that one is a view id and this one a drawable
     * id.
     */
    public static final int item_text_arrow = 2130837597;
    public static final int item_text_arrow_highlight = 2130837598;

    public static final int selector_item_text_arrow = 2130837697;
    public static final int selector_item_check_icon_light = 2130837696;
    public static final int selector_item_check_icon = 2130837695;
    public static final int selector_item_check_bg_top = 2130837694;
    public static final int selector_item_check_bg_single = 2130837693;
    public static final int selector_item_check_bg_middle = 2130837692;
    public static final int selector_item_check_bg_bottom = 2130837691;

    public static final int selected = 2130837684;
    public static final int selected_highlight = 2130837685;
    public static final int selected_light = 2130837686;

    /**
     * The left, middle and right items each have a plain and a _normal id, alongside shared press
     * and special ids.
     */
    public static final int surname_mask_top = 2130837735;
    public static final int surname_mask_bottom = 2130837734;

    public static final int surname_popup_background = 2130837738;
    public static final int surname_popup_item_middle_normal = 2130837742;

    public static final int surname_popup_item_left_normal = 2130837740;
    public static final int surname_popup_arrow_up = 2130837737;
    public static final int surname_popup_arrow_bottom = 2130837736;
    public static final int surname_popup_item_right_normal = 2130837745;
    public static final int surname_popup_item_press = 2130837743;
    public static final int surname_popup_item_special = 2130837746;
    public static final int surname_popup_item_middle = 2130837741;
    public static final int surname_popup_item_left = 2130837739;
    public static final int surname_popup_item_right = 2130837744;

    public static final int surname_second_popup_bg = 2130837747;

    /**
     * Twelve ids: single, top, middle and bottom positions, each with plain, _disabled and
     * _highlight ids in rising value order.
     */
    public static final int sub_item_back_ground_single_highlight = 2130837730;
    public static final int sub_item_back_ground_single_disabled = 2130837729;
    public static final int sub_item_back_ground_single = 2130837728;
    public static final int sub_item_back_ground_top_highlight = 2130837733;
    public static final int sub_item_back_ground_top_disabled = 2130837732;
    public static final int sub_item_back_ground_top = 2130837731;
    public static final int sub_item_back_ground_middle_highlight = 2130837727;
    public static final int sub_item_back_ground_middle_disabled = 2130837726;
    public static final int sub_item_back_ground_middle = 2130837725;
    public static final int sub_item_back_ground_bottom_highlight = 2130837724;
    public static final int sub_item_back_ground_bottom_disabled = 2130837723;
    public static final int sub_item_back_ground_bottom = 2130837722;
}
