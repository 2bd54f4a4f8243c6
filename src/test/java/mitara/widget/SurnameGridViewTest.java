/*
 * Lays out a three-column grid of six names, presses the centre of one cell, moves one pixel and
 * lifts. The press listener must report that cell's index on the press and -1 on the lift, and
 * nothing for the small move.
 */
package mitara.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SurnameGridViewTest {

    @Test
    public void pressedCellIsReportedAndLiftingClearsIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SurnameGridView grid = new SurnameGridView(activity, null);
        grid.setNumColumns(3);
        grid.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                List.of("Li", "Wang", "Zhang", "Liu", "Chen", "Yang")));
        final List<Integer> reported = new ArrayList<Integer>();
        grid.setOnPressChangeListener(index -> reported.add(index));
        // The grid needs an adapter, a column count and layout before cells exist to be touched.
        activity.setContentView(grid);
        shadowOf(Looper.getMainLooper()).idle();

        // With 3 columns, child 4 sits in row 4 / 3 = 1 and column 4 % 3 = 1, the middle cell of
        // the second row.
        View cell = grid.getChildAt(4);
        float x = cell.getLeft() + cell.getWidth() / 2f;
        float y = cell.getTop() + cell.getHeight() / 2f;
        // onTouchEvent is called directly, so the grid's own touch handling runs without any
        // parent dispatch in front of it.
        grid.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // A one-pixel move keeps the finger inside the same cell, so the test expects no second
        // report for it.
        grid.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + 1, y, 0));
        grid.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x + 1, y, 0));
        assertEquals(List.of(4, -1), reported);
    }
}
