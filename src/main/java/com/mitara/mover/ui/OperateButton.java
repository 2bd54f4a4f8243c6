/*
 * Button whose background fades when disabled: setEnabled sets the background drawable's alpha to
 * 127 when disabled and back to the full 255 when enabled.
 */
package com.mitara.mover.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class OperateButton extends Button {

    public OperateButton(Context context) {
        super(context);
    }

    public OperateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OperateButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        getBackground().setAlpha(enabled ? 255 : 127);
    }
}
