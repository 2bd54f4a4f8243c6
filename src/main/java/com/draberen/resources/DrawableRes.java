/*
 * Declares drawable resource ids as static final int constants, so each value is copied at compile
 * time into any code that reads it. The numbers must match the packaged resource table, or a
 * lookup resolves to another drawable or throws Resources.NotFoundException.
 */
package com.draberen.resources;

public final class DrawableRes {

    public static final int activity_background=2130837504;

    public static final int activity_bg=2130837505;

    public static final int app_operation=2130837506;

    public static final int app_operation_button=2130837507;

    public static final int app_operation_press=2130837508;

    public static final int calendar=2130837516;

    public static final int clock=2130837521;

    public static final int email=2130837547;

    public static final int launcher=2130837601;

    /**
     * Each list position, bottom, middle and top, has a base entry plus highlight and normal
     * entries whose ids follow one after another.
     */
    public static final int list_item_bottom=2130837609;

    public static final int list_item_bottom_highlight=2130837610;

    public static final int list_item_bottom_normal=2130837611;

    public static final int list_item_middle=2130837614;

    public static final int list_item_middle_highlight=2130837615;

    public static final int list_item_middle_normal=2130837616;

    public static final int list_item_top=2130837618;

    public static final int list_item_top_highlight=2130837619;

    public static final int list_item_top_normal=2130837620;

    public static final int mover=2130837652;

    public static final int notes=2130837655;

    public static final int product_titlebar_black=2130837657;

    public static final int product_titlebar_white=2130837658;

    public static final int reader=2130837676;

    /**
     * Titlebar back entries come in black and white forms, each with a base, a normal and a
     * normal_down id, and the shadow entries also come in both forms.
     */
    public static final int titlebar_back_black=2130837763;

    public static final int titlebar_back_normal_black=2130837764;

    public static final int titlebar_back_normal_down_black=2130837765;

    public static final int titlebar_back_normal_down_white=2130837766;

    public static final int titlebar_back_normal_white=2130837767;

    public static final int titlebar_back_white=2130837768;

    public static final int titlebar_shadow_black=2130837770;

    public static final int titlebar_shadow_white=2130837771;
}
