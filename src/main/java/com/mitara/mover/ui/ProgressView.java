/*
 * Circular progress indicator. onDraw paints a grey disc, then a smaller white disc on top, then a
 * grey wedge with the back radius whose sweep grows with progress, so the filled part spreads
 * clockwise from the top. setProgress stores a percentage and requests a redraw.
 */
package com.mitara.mover.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.mitara.mover.R;

public class ProgressView extends View {
    private int progress;
    /**
     * Created on the first draw and reused by later draws.
     */
    Paint paint = null;

    public ProgressView(Context context) {
        super(context);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        Resources resources = getResources();
        // Halving the diameters gives the radii; both discs and the wedge are centred in the view.
        float backRadius = resources.getDimensionPixelSize(R.dimen.progress_back_diameter) / 2f;
        float foreRadius = resources.getDimensionPixelSize(R.dimen.progress_fore_diameter) / 2f;
        if (paint == null) {
            paint = new Paint();
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(resources.getColor(android.R.color.transparent));
        canvas.drawCircle(width / 2f, height / 2f, width / 2f, paint);
        paint.setColor(resources.getColor(R.color.progress_grey_color));
        canvas.drawCircle(width / 2f, height / 2f, backRadius, paint);
        paint.setColor(resources.getColor(R.color.progress_white_color));
        canvas.drawCircle(width / 2f, height / 2f, foreRadius, paint);
        paint.setColor(resources.getColor(R.color.progress_grey_color));
        float center = width / 2f;
        RectF oval = new RectF(new RectF(center - backRadius, height / 2f - backRadius,
                center + backRadius, backRadius + height / 2f));
        // Start angle 270 is the top of the circle, since Android measures angles clockwise from
        // three o'clock. The sweep is 360 × progress / 100 in float, so progress 25 gives 9000 /
        // 100 = 90 degrees, a quarter wedge, and 100 gives a full circle. useCenter true draws a
        // pie slice.
        canvas.drawArc(oval, 270, 360f * progress / 100, true, paint);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate(); // Redraw
    }
}
