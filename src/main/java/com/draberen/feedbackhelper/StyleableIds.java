/*
 * Describes attribute sets for custom views: each int array lists attribute resource IDs, and each
 * int field prefixed with an array's name is a position in that array. When an array is passed to
 * obtainStyledAttributes, the returned TypedArray holds values in array order, so the position
 * fields read the matching attribute. Within each group, the position fields are listed by name,
 * not by position.
 */
package com.draberen.feedbackhelper;

public final class StyleableIds {
    public static final int[] Feedback_Title;
    public static final int Feedback_Title_feedback_backText = 0x00000003;
    public static final int Feedback_Title_feedback_backTextColor = 0x00000004;
    public static final int Feedback_Title_feedback_backTextSize = 0x00000005;
    public static final int Feedback_Title_feedback_itemtitle = 0x00000000;
    public static final int Feedback_Title_feedback_okText = 0x00000006;
    public static final int Feedback_Title_feedback_okTextColor = 0x00000007;
    public static final int Feedback_Title_feedback_okTextSize = 0x00000008;
    public static final int Feedback_Title_feedback_titleColor = 0x00000001;
    public static final int Feedback_Title_feedback_titleSize = 0x00000002;
    /**
     * Six entries, with positions 0 to 5 each used once; ItemCheck_itemCheckTitle is 2, so it
     * reads the third attribute.
     */
    public static final int[] ItemCheck = {
        0x7f010009, 0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e
    };
    public static final int ItemCheck_itemCheckGravity = 0;
    public static final int ItemCheck_itemCheckIcon = 1;
    public static final int ItemCheck_itemCheckSummary = 3;
    public static final int ItemCheck_itemCheckSummarySize = 5;
    public static final int ItemCheck_itemCheckTitle = 2;
    public static final int ItemCheck_itemCheckTitleSize = 4;
    /**
     * Fourteen entries in two parallel sets. The plain itemSwitch attributes take positions 0 to 6
     * and the feedback_itemSwitch ones take 7 to 13, both in the order icon, title, summary,
     * enable flag, title size, summary size, title color.
     */
    public static final int[] ItemSwitch = {
        0x7f01000f, 0x7f010010, 0x7f010011, 0x7f010012, 0x7f010013, 0x7f010014, 0x7f010015, 0x7f010016, 0x7f010017, 0x7f010018,
        0x7f010019, 0x7f01001a, 0x7f01001b, 0x7f01001c
    };
    public static final int ItemSwitch_feedback_itemSwitchIcon = 7;
    public static final int ItemSwitch_feedback_itemSwitchIsEnable = 10;
    public static final int ItemSwitch_feedback_itemSwitchSummary = 9;
    public static final int ItemSwitch_feedback_itemSwitchSummarySize = 12;
    public static final int ItemSwitch_feedback_itemSwitchTitle = 8;
    public static final int ItemSwitch_feedback_itemSwitchTitleColor = 13;
    public static final int ItemSwitch_feedback_itemSwitchTitleSize = 11;
    public static final int ItemSwitch_itemSwitchIcon = 0;
    public static final int ItemSwitch_itemSwitchIsEnable = 3;
    public static final int ItemSwitch_itemSwitchSummary = 2;
    public static final int ItemSwitch_itemSwitchSummarySize = 5;
    public static final int ItemSwitch_itemSwitchTitle = 1;
    public static final int ItemSwitch_itemSwitchTitleColor = 6;
    public static final int ItemSwitch_itemSwitchTitleSize = 4;
    /**
     * Ten entries, with positions 0 to 9 each used once. Inserting an attribute here shifts every
     * later position, so each index field past it must change too.
     */
    public static final int[] ItemText = {
        0x7f01001d, 0x7f01001e, 0x7f01001f, 0x7f010020, 0x7f010021, 0x7f010022, 0x7f010023, 0x7f010024, 0x7f010025, 0x7f010026
    };
    public static final int ItemText_itemTextArrow = 7;
    public static final int ItemText_itemTextClickable = 9;
    public static final int ItemText_itemTextGravity = 0;
    public static final int ItemText_itemTextIcon = 1;
    public static final int ItemText_itemTextShowArrow = 4;
    public static final int ItemText_itemTextSubTitle = 5;
    public static final int ItemText_itemTextSubTitleFontSize = 6;
    public static final int ItemText_itemTextSummary = 3;
    public static final int ItemText_itemTextTitle = 2;
    public static final int ItemText_itemTextTitleMaxWidth = 8;
    /**
     * Its index fields are written in hex but are the plain positions 0 to 8 of its nine entries,
     * in the same order as Feedback_Title's.
     */
    public static final int[] Title;
    public static final int Title_backText = 0x00000003;
    public static final int Title_backTextColor = 0x00000004;
    public static final int Title_backTextSize = 0x00000005;
    public static final int Title_okText = 0x00000006;
    public static final int Title_okTextColor = 0x00000007;
    public static final int Title_okTextSize = 0x00000008;
    public static final int Title_screenTitle = 0x00000000;
    public static final int Title_titleColor = 0x00000001;
    public static final int Title_titleSize = 0x00000002;

    static {
        // Both final arrays declared without initializers get their only assignment here, when the
        // class is initialized; each has nine entries, so positions 0 to 8 are valid.
        Feedback_Title = new int[] {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008
        };
        Title = new int[] {
            0x7f01002c, 0x7f01002d, 0x7f01002e, 0x7f01002f, 0x7f010030, 0x7f010031, 0x7f010032, 0x7f010033, 0x7f010034
        };
    }
}
