package com.draberen.feedbackhelper;

import android.view.MotionEvent;
import android.view.View;

/**
 * Attach to views where a touch should dismiss the keyboard.
 */
class KeyboardHideTouchListener implements android.view.View.OnTouchListener {

    KeyboardHideTouchListener(FeedbackActivity feedbackactivity) {
        activity = feedbackactivity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionevent) {
        // Let the activity handle the focused view on press or drag; the touch is never consumed
        switch (motionevent.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                android.view.View view1 = activity.getCurrentFocus();
                if (view1 == null)
                    break;
                activity.hideSoftInput(view1);
                break;
        }
        // Returning false leaves the event for the view's own click or scroll handling.
        return false;
    }

    final FeedbackActivity activity;
}
