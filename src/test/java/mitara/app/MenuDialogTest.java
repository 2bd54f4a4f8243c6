/*
 * Shows a MenuDialog titled "Share" whose MenuAdapter pairs two labels with two click listeners by
 * position, then checks the rows it lays out. Clicking the second row must run only the second
 * listener and dismiss the dialog. Shown again, the dialog must offer a visible cancel button that
 * closes it.
 */
package mitara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import mitara.widget.ViewIds;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MenuDialogTest {

    @Test
    public void pickingAnItemRunsItsListenerAndCancelCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> picked = new ArrayList<String>();
        List<View.OnClickListener> listeners = new ArrayList<View.OnClickListener>();
        listeners.add(view -> picked.add("copy"));
        listeners.add(view -> picked.add("send"));
        MenuDialog dialog = new MenuDialog(activity);
        dialog.setTitle("Share");
        dialog.setListAdapter(new MenuAdapter(activity, List.of("Copy", "Send"), listeners));
        dialog.show();
        // Running the pending main-looper work lets the dialog lay out, so the list has built its
        // rows before they are counted.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = (ListView) dialog.findViewById(ViewIds.content_list);
        assertEquals(2, list.getChildCount());
        // Row 1 is the second label, "Send", so clicking it must reach the listener at index 1 of
        // the same list.
        TextView send = (TextView) list.getChildAt(1);
        assertEquals("Send", send.getText().toString());
        // The row height is 52dp turned into pixels: at density 1.0 that is 52 px, at 2.0 it is
        // 104 px; the 0.5 tolerance absorbs rounding to whole pixels.
        assertEquals(52 * activity.getResources().getDisplayMetrics().density, send.getHeight(), 0.5);
        send.performClick();
        assertEquals(List.of("send"), picked);
        assertFalse(dialog.isShowing());

        // The same dialog is shown again after the row click dismissed it, so the cancel path is
        // checked on a reused instance.
        dialog.show();
        View cancel = dialog.findViewById(ViewIds.btn_cancel_right);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        assertFalse(dialog.isShowing());
    }
}
