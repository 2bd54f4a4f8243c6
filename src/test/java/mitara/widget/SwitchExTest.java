/*
 * Puts one SwitchEx in an activity, records every checked change it reports, and drives it with
 * slide(). slide() sends a down, a move when the finger travels, and an up, then advances the main
 * looper in 20 ms steps and draws each step so any thumb animation can finish. The tests cover a
 * tap, drags both ways, a hold, a disabled switch, a short drag, and the checked attribute from a
 * layout.
 */
package mitara.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SwitchExTest {

    private SwitchEx switchEx;
    /**
     * Holds one entry per checked-change callback, in order, so the tests can check both the
     * values and their count.
     */
    private final List<Boolean> changes = new ArrayList<Boolean>();
    private Canvas canvas;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        switchEx = new SwitchEx(activity);
        activity.setContentView(switchEx);
        // The switch must be laid out first, because the canvas below is sized from its width and
        // height, and Bitmap.createBitmap rejects a zero size.
        shadowOf(Looper.getMainLooper()).idle();
        switchEx.setOnCheckedChangeListener((view, checked) -> changes.add(checked));
        canvas = new Canvas(Bitmap.createBitmap(switchEx.getWidth(), switchEx.getHeight(), Bitmap.Config.ARGB_8888));
    }

    /** A finger from x0 to x1, then the frames the host draws until the thumb settles. */
    private void slide(float x0, float x1, long millis) {
        long down = SystemClock.uptimeMillis();
        float y = switchEx.getHeight() / 2f;
        switchEx.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y, 0));
        if (x1 != x0) {
            // The move lands halfway through the gesture: with millis 400 it is at down + 200 and
            // the up at down + 400.
            switchEx.dispatchTouchEvent(MotionEvent.obtain(down, down + millis / 2, MotionEvent.ACTION_MOVE, x1, y, 0));
        }
        switchEx.dispatchTouchEvent(MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_UP, x1, y, 0));
        // Forty steps of 20 ms give 800 ms of looper time, each followed by a draw; one more idle
        // then runs what the last draw posted.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            switchEx.draw(canvas);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    @Test
    public void tapTogglesAndDragEndsOnTheSideItIsLetGo() {
        // A zero-length tap with no move must turn the switch on.
        slide(10, 10, 0);
        assertTrue(switchEx.isChecked());
        float width = switchEx.getWidth();
        // From the right edge to 5 px from the left, the thumb is let go on the off side.
        slide(width - 5, 5, 400);
        assertFalse(switchEx.isChecked());
        slide(5, width - 5, 400);
        assertTrue(switchEx.isChecked());
        assertEquals(List.of(true, false, true), changes);
    }

    @Test
    public void heldOrDisabledSwitchKeepsItsState() {
        slide(10, 10, 0);
        // Held 400 ms in one place, the press must not toggle, so the switch stays on and no
        // second change is recorded.
        slide(10, 10, 400);
        assertTrue(switchEx.isChecked());
        // After disabling, neither a tap nor a full drag may change the state or call the
        // listener.
        switchEx.setEnabled(false);
        slide(10, 10, 0);
        slide(switchEx.getWidth() - 5, 5, 400);
        assertTrue(switchEx.isChecked());
        assertEquals(List.of(true), changes);
    }

    @Test
    public void checkedInTheLayoutStartsChecked() {
        assertTrue(new SwitchEx(switchEx.getContext(),
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.checked, "true").build()).isChecked());
    }

    @Test
    public void shortDragSettlesBack() {
        // A drag of one fifth of the width, for example 5 to 45 on a 200 px switch, must leave it
        // off and report nothing.
        slide(5, 5 + switchEx.getWidth() / 5f, 400);
        assertFalse(switchEx.isChecked());
        assertTrue(changes.isEmpty());
    }
}
