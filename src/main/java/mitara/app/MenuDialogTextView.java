/*
 * Makes a text view ignore touches near its left and right edges when the view is wider than the
 * screen's short side, for example a full-width row in landscape. Narrower views handle touches
 * normally.
 */
package mitara.app;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.TextView;

public class MenuDialogTextView extends TextView {

    private float edgeMargin = 0;
    private int screenShortSide = 0;

    public MenuDialogTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // This is 93 dp in pixels plus half a pixel, so at density 3 it is 279.5 px.
        edgeMargin = 93 * dm.density + 0.5f;
        screenShortSide = Math.min(dm.widthPixels, dm.heightPixels);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int width = getWidth();
        if (width <= screenShortSide) {
            return super.onTouchEvent(event);
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A press that starts in a margin is consumed here, so the base class never shows
                // the view as pressed or fires a click.
                if (x < edgeMargin || x > (width - edgeMargin)) return true;
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (x < edgeMargin || x > (width - edgeMargin)) {
                    setPressed(false); // for
                    // releasing
                    // the
                    // pressed
                    // state
                    // invoked
                    // at
                    // ACTION_DOWN
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

}
