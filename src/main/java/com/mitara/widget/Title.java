package com.mitara.widget;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import mitara.widget.LayoutIds;
import mitara.widget.ViewIds;

/**
 * Title bar of the screens: a back button on the left, the title in the middle and an ok button
 * on the right (hidden until a screen shows it).
 */
public class Title extends FrameLayout {
    /** Intent extra a caller may set to name the back button after the screen it came from. */
    public static final String EXTRA_BACK_TEXT = "back_text";

    private final TextView backButton;
    private final TextView okButton;
    private final TextView titleView;

    public Title(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, LayoutIds.title_layout, this);
        backButton = (TextView) findViewById(ViewIds.btn_back);
        okButton = (TextView) findViewById(ViewIds.btn_ok);
        titleView = (TextView) findViewById(ViewIds.tv_title);
    }

    public TextView getBackButton() {
        return backButton;
    }

    public TextView getOkButton() {
        return okButton;
    }

    public void setBackButtonListener(View.OnClickListener listener) {
        backButton.setOnClickListener(listener);
    }

    public void setBackButtonText(int resId) {
        backButton.setText(resId);
    }

    /**
     * Uses the back text the starting intent carries; without one the button keeps its text.
     */
    public void setBackButtonTextByIntent(Intent intent) {
        String text = intent == null ? null : intent.getStringExtra(EXTRA_BACK_TEXT);
        if (!TextUtils.isEmpty(text)) {
            backButton.setText(text);
        }
    }

    public void setBackButtonTextGravity(int gravity) {
        backButton.setGravity(gravity);
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }
}
