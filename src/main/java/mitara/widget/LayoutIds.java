/*
 * Holds layout resource ids as literal ints, mostly compile-time constants, with menu_dialog and
 * menu_dialog_list_item left blank and assigned in the static initializer.
 */
package mitara.widget;

/*
 * layout 资源 id
 */
public final class LayoutIds {
    public static final int item_check_layout = 2130903057;
    public static final int item_switch_layout = 2130903058;
    public static final int item_text_layout = 2130903059;
    /**
     * Blank finals are not constants, so other classes read them at run time and cannot use them
     * as switch case labels.
     */
    public static final int menu_dialog;
    public static final int menu_dialog_list_item;
    public static final int menu_dialog_list_multi_item = 2130903064;
    public static final int smartisan_progress_dialog = 2130903079;
    /**
     * Same name as DrawableIds.menu_dialog_cancel_button with a different value; this one is a
     * layout id.
     */
    public static final int menu_dialog_cancel_button = 2130903062;

    public static final int surname_flow_popup = 2130903080;
    public static final int surname_popup = 2130903081;
    public static final int surname_popup_item = 2130903082;
    public static final int surname_second_popup = 2130903084;
    public static final int setting_share = 2130903078;
    public static final int quickbar_ex = 2130903073;

    public static final int title_layout = 2130903088;
    public static final int surname_second_popup_ex = 2130903085;
    public static final int surname_popup_item_ex = 2130903083;

    static {
        menu_dialog = 2130903061;
        menu_dialog_list_item = 2130903063;
    }
}
