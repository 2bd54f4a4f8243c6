/*
 * Draws LettersBar under native graphics so that drawing fills real pixels. One test drags a
 * finger down a bar of five letters and checks which letters reach the listener. The other fills a
 * short bar with all 26 letters, reads a pixel where a dot must appear between sampled letters,
 * and checks that with the background shown no further draw is requested.
 */
package mitara.widget.letters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LettersBarTest {

    @Test
    public void movingOverALetterOffersItAndTheBarDraws() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LettersBar bar = new LettersBar(activity);
        List<Letter> letters = new ArrayList<Letter>();
        for (String name : new String[] { "A", "B", "C", "D", "E" }) {
            letters.add(new Letter(name, 0, null));
        }
        bar.setLetters(letters);
        final List<String> offered = new ArrayList<String>();
        bar.setListener(name -> offered.add(name));
        // The bar is given a fixed size in pixels, 60 wide and 500 tall, so touch positions map to
        // the same letters on any density.
        activity.setContentView(bar, new FrameLayout.LayoutParams(60, 500));
        shadowOf(Looper.getMainLooper()).idle();

        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 150, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 350, 0));
        Bitmap bitmap = Bitmap.createBitmap(60, 500, Bitmap.Config.ARGB_8888);
        // Drawing mid-gesture, with the finger still down, must not throw.
        bar.draw(new Canvas(bitmap));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 450, 0));
        // If the 500 px are split evenly, each letter gets 100 px: y 350 falls on D and y 450 on
        // E. The down at y 150 (B) is expected to add nothing.
        assertEquals(List.of("D", "E"), offered);
    }

    @Test
    public void sampledLettersHaveDotsBetweenThemAndTheBackgroundIsSetOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LettersBar bar = new LettersBar(activity);
        List<Letter> letters = new ArrayList<Letter>();
        for (char c = 'A'; c <= 'Z'; c++) {
            letters.add(new Letter(String.valueOf(c), 0, null));
        }
        bar.setLetters(letters);
        // 26 letters in 200 px leave under 8 px each, so the bar shows only some letters.
        activity.setContentView(bar, new FrameLayout.LayoutParams(24, 200));
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap bitmap = Bitmap.createBitmap(24, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        bar.draw(canvas);
        // Between A and G (sampled) a dot stands in the slot under A.
        assertTrue(Color.alpha(bitmap.getPixel(4, 26)) > 0);

        // Once the background shows, a draw asks for no further draw.
        bar.setShowBg(true);
        bar.draw(canvas);
        // The second draw is the one that shows whether the first asked for another.
        bar.draw(canvas);
        assertFalse(bar.isDirty());
    }
}
