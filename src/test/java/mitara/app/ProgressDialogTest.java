/*
 * Checks that a message resource given before show() ends up visible in the dialog's message view,
 * and that the shown dialog is at least as wide as its layout asks.
 */
package mitara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.mitara.mover.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProgressDialogTest {

    @Test
    public void messageSetBeforeShowingIsShown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProgressDialog dialog = new ProgressDialog(activity);
        // The message is set while the dialog has never been shown, before its content view
        // exists.
        dialog.setMessageResId(R.string.start_backup_server);
        dialog.show();
        TextView message = (TextView) dialog.findViewById(R.id.message);
        assertEquals(activity.getString(R.string.start_backup_server), message.getText().toString());
        assertEquals(View.VISIBLE, message.getVisibility());
        // Idling the looper runs layout; before that the root's width is not yet measured.
        shadowOf(Looper.getMainLooper()).idle();
        // The layout's 280dp width holds though its root is inflated without a parent.
        assertTrue(message.getRootView().getWidth() >= 280 * activity.getResources().getDisplayMetrics().density);
    }
}
