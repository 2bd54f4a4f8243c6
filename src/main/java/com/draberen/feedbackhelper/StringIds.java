/*
 * Holds string resource IDs as compile-time int constants, which callers pass where Android
 * expects a string resource; the feedback fragment does this for its toast and dialog texts. The
 * constants are sorted by name, not by value, and the values are not consecutive, so a neighbour's
 * number says nothing about a new entry's. Each value must match the ID in the compiled resources.
 * Being constant, each value is copied into the classes that read it, and those classes must be
 * recompiled after a change.
 */
package com.draberen.feedbackhelper;

public final class StringIds {
    public static final int archived_full_report = 0x7f080047;
    public static final int archived_partial_report = 0x7f080048;
    public static final int build_failed_report = 0x7f08004e;
    public static final int building_report = 0x7f08004f;
    public static final int cancel_text = 0x7f080005;
    public static final int complete_failed_report = 0x7f080055;
    public static final int completing_report = 0x7f080056;
    public static final int compress_failed_report = 0x7f080057;
    public static final int compressing_paused_report = 0x7f080058;
    public static final int compressing_report = 0x7f080059;
    public static final int default_sim_name = 0x7f08005f;
    public static final int emergency_call_dialog_number_for_display = 0x7f080069;
    public static final int facebook = 0x7f0800ac;
    public static final int feedback_add_err_pic = 0x7f080012;
    public static final int feedback_add_pic_err_type = 0x7f080013;
    /**
     * Shown as a short toast when a share brings more than five images, just before the activity
     * finishes.
     */
    public static final int feedback_add_pic_limit = 0x7f080014;
    public static final int feedback_description_limit = 0x7f080015;
    public static final int feedback_sdk_name = 0x7f0800ad;
    public static final int feedback_sdk_version = 0x7f0800ae;
    public static final int feedback_uploading_report = 0x7f080016;
    public static final int missing_name = 0x7f08007a;
    public static final int problem_description_button_next = 0x7f08002b;
    /**
     * These three build the exit confirmation. The info text is the message, the cancel label goes
     * on the negative button that discards the feedback, and the ok label goes on the positive
     * button that only closes the dialog. Swapping them changes which choice discards.
     */
    public static final int problem_description_dialog_cancel = 0x7f08002c;
    public static final int problem_description_dialog_info = 0x7f08002d;
    public static final int problem_description_dialog_ok = 0x7f08002e;
    public static final int problem_description_hint = 0x7f08002f;
    public static final int problem_description_image_introduction = 0x7f080030;
    public static final int problem_description_select_same_file = 0x7f080031;
    public static final int problem_network_toast = 0x7f080032;
    public static final int problem_user_info_email = 0x7f080033;
    public static final int queued_for_upload = 0x7f080082;
    public static final int qzone = 0x7f080085;
    public static final int ready_to_archive_report = 0x7f080086;
    public static final int ready_to_complete_report = 0x7f080087;
    public static final int ready_to_compress_report = 0x7f080088;
    public static final int ready_to_transmit_report = 0x7f080089;
    public static final int ready_to_upload_report = 0x7f08008a;
    public static final int report_failed_notification = 0x7f080036;
    public static final int report_success_notification = 0x7f080037;
    public static final int share_text = 0x7f080092;
    public static final int title_button_text_back = 0x7f08003b;
    public static final int transmit_failed_report = 0x7f08009a;
    public static final int transmitting_report = 0x7f08009b;
    public static final int twitter = 0x7f0800ba;
    public static final int type_auto = 0x7f08009c;
    public static final int type_user = 0x7f08009d;
    public static final int user_deleted_draft_report = 0x7f08009f;
    public static final int user_deleted_outbox_report = 0x7f0800a0;
    public static final int user_feedback = 0x7f08003f;
    public static final int waiting_user_input_report = 0x7f0800a5;
    public static final int we_chat = 0x7f0800a6;
    public static final int we_chat_timeline = 0x7f0800a7;
    public static final int weibo = 0x7f0800a8;
}
