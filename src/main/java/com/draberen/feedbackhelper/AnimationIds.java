/*
 * Holds seventeen public static final int constants whose values rise by one, in alphabetical name
 * order, from 0x7f040001 to 0x7f040011.
 */
package com.draberen.feedbackhelper;

public final class AnimationIds {

    /**
     * These are compile-time constants, so Java copies each value into the code that reads it, and
     * changing a value here means rebuilding that code too.
     */
    public static final int fade_in = 0x7f040001;
    public static final int fade_out = 0x7f040002;
    /**
     * All values are distinct, so each name is a unique key.
     */
    public static final int fake_anim = 0x7f040003;
    public static final int feedback_slide_in_from_left = 0x7f040004;
    public static final int feedback_slide_in_from_right = 0x7f040005;
    public static final int feedback_slide_out_to_left = 0x7f040006;
    public static final int feedback_slide_out_to_right = 0x7f040007;
    public static final int pop_up_in = 0x7f040008;
    public static final int resolver_hide_set_default = 0x7f040009;
    public static final int resolver_show_confirm = 0x7f04000a;
    public static final int rotate = 0x7f04000b;
    public static final int shrink_to_right_top = 0x7f04000c;
    public static final int slide_down_out = 0x7f04000d;
    public static final int slide_in_from_left = 0x7f04000e;
    public static final int slide_in_from_right = 0x7f04000f;
    public static final int slide_out_to_left = 0x7f040010;
    public static final int slide_out_to_right = 0x7f040011;
}
