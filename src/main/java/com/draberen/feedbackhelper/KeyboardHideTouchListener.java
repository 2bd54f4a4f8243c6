package com.draberen.feedbackhelper;

import android.view.MotionEvent;
import android.view.View;

/**
 * Attach to views where a touch should dismiss the keyboard.
 */
class KeyboardHideTouchListener implements View.OnTouchListener {

    KeyboardHideTouchListener(FeedbackActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Let the activity handle the focused view on press or drag; the touch is never consumed
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                View focusedView = activity.getCurrentFocus();
                if (focusedView == null)
                    break;
                activity.hideSoftInput(focusedView);
                break;
        }
        // Returning false leaves the event for the view's own click or scroll handling.
        return false;
    }

    final FeedbackActivity activity;
}
