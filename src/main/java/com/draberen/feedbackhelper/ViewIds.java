/*
 * Gathers the problem-description form's view ids as constants, so the feedback package reads them
 * from one place; each equals the app's R.id value.
 */
package com.draberen.feedbackhelper;

import com.mitara.mover.R;

/**
 * View ids of fragment_problem_description, from the app's compiled resources.
 */
public final class ViewIds {
    public static final int et_problem_description = R.id.et_problem_description;
    public static final int feedback_submit = R.id.feedback_submit;
    public static final int feedback_user_info_email = R.id.feedback_user_info_email;
    public static final int gd_problem_screen_shots = R.id.gd_problem_screen_shots;
}
