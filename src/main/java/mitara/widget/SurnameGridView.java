/*
 * Reports which grid cell is under a press to an IndexListener, calling it only when the reported
 * index changes.
 */
package mitara.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class SurnameGridView extends GridView {

    private IndexListener pressListener;
    private int lastPosition = -1;
    private int downPosition = -1;

    public SurnameGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // pointToPosition returns -1 when no cell lies under the point.
        int currPosition = pointToPosition((int) event.getX(), (int) event.getY());

        int position = -1;
        // A move reports the down cell only while the finger stays on it, and -1 once it leaves.
        // Up, cancel and any other action report -1, which ends the press.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downPosition = currPosition;
                position = currPosition;
                break;
            case MotionEvent.ACTION_MOVE:
                if( downPosition == currPosition) {
                    position = downPosition;
                }
                break;
        }

        if (lastPosition != position) {
            // A listener must be set before the first touch, because it is called here without a
            // null check.
            pressListener.onIndexChanged(position);
            lastPosition = position;
        }
        return super.onTouchEvent(event);
    }

    public void setOnPressChangeListener(IndexListener pressListener) {
        this.pressListener = pressListener;
    }
}
