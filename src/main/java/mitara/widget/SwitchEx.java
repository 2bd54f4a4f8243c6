/*
 * Draws a bitmap-based on/off switch whose thumb slides between two end positions, moved by a tap
 * or a drag, with the animation driven from onDraw. The artwork, the four prerendered end images,
 * the shared canvas and paint, and the end positions are static, so every instance shares them. A
 * release starts stepAnimation, and each onDraw takes another step until the thumb reaches an end.
 * After a tap or drag, the checked state and the listeners change only through a message posted 20
 * ms later. setChecked and toggle change them at once.
 */
package mitara.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CheckBox;

public class SwitchEx extends CheckBox {
    /**
     * This is the assumed frame interval. Each step advances the thumb by velocity times 16/1000,
     * as if one step ran every 16 ms.
     */
    private static final float      frameMillis              = 16.0f;
    /**
     * Animation speed in dp per second, converted to pixels in animDistance.
     */
    private static final float      animationDistanceDp      = 350;
    private static final float      borderDp                 = 2.0f;
    private static Bitmap           bottomBitmap;
    private static boolean          bitmapsDirty;
    /**
     * Images of the switch at rest at each end, at full and at reduced alpha, so onDraw can draw a
     * resting switch without compositing it.
     */
    private static Bitmap           disabledLeftCache;
    private static Bitmap           disabledRightCache;
    private static Bitmap           enabledLeftCache;
    private static Bitmap           enabledRightCache;
    private static Bitmap           frameBitmap;
    private static Bitmap           maskBitmap;
    private static Bitmap           thumbBitmap;
    private static Bitmap           unpressedBitmap;
    /**
     * Thumb center positions in pixels from the mask's left edge. The checked state sits at
     * leftPosition, which exceeds rightPosition whenever the mask is wider than the thumb.
     */
    private static float            leftPosition;
    private static float            rightPosition;
    private static float            thumbWidth;
    private static float            maskWidth;
    private static float            maskHeight;

    /**
     * One canvas and one paint are reused by every instance. The two compose methods point the
     * canvas at a new bitmap and change the paint's alpha and transfer mode, and they reset the
     * mode to null before drawing the frame.
     */
    private static Canvas           cacheCanvas    = new Canvas();
    private static Paint            cachePaint     = new Paint();
    private static PorterDuffXfermode srcInMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

    private float                   animVelocity;
    private float                   animPosition;
    private float                   animDistance;
    private float                   framePadding;
    private int                     alpha                 = 255;

    private float                   downCoordinateX;
    private float                   downPosition;
    /**
     * The current thumb center. drawOffset is the same point shifted left by half the thumb width,
     * which is the x at which the thumb bitmap is drawn.
     */
    private float                   position;
    private float                   downCoordinateY;
    private float                   drawOffset;
    private int                     touchSlop;
    private int                     tapTimeout;
    private boolean                 checked;
    private boolean                 animating;
    /**
     * The target state chosen by a drag. It becomes true once the thumb passes the midpoint
     * between the two ends.
     */
    private boolean                 pendingChecked;
    /**
     * Set by touch handling so that the next onDraw that finds the thumb at an end commits the
     * matching state, once.
     */
    private boolean                 pendingSettle;
    private boolean                 notifying;
    private boolean                 dragging    = false;
    private Resources               resources;
    private OnCheckedChangeListener checkedChangeListener;
    private OnCheckedChangeListener widgetCheckedChangeListener;
    private ViewParent              parentView;
    private SwitchExClickTask clickTask;
    /**
     * Receives the delayed commit and handles only what 1. It calls setCheckedInternal without a
     * redraw, since the thumb is already at the end.
     */
    private Handler                 handler = new Handler() {

                                                @Override
                                                public void dispatchMessage(Message msg) {
                                                    if (msg.what == 1) {
                                                        setCheckedInternal((Boolean) msg.obj, false);
                                                    }
                                                }
                                            };
    private int bottomDrawableId;

    public SwitchEx(Context context) {
        this(context, null);
    }

    public SwitchEx(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.checkboxStyle);
    }

    public SwitchEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (resources == null) {
            resources = context.getResources();
        }
        // Loads the shared artwork and computes the ends before initMetrics, which places the
        // thumb at one of those ends.
        loadBitmaps(resources);
        initMetrics(context);
    }

    /**
     * Turns a thumb center into the left x for drawing the thumb. With a 40 px thumb, a center of
     * 20 becomes 0.
     */
    private static float centerOffset(float offset) {
        return offset - (thumbWidth / 2);
    }

    /**
     * Composites a mask-sized image in layers. First the mask is drawn at the given alpha. Then
     * the bottom strip is drawn with SRC_IN, so it shows only where the mask has pixels. Last, the
     * frame and the thumb are drawn on top, the thumb at the given offset.
     */
    private static Bitmap createCacheBitmap(int alpha, float offset) {
        Bitmap bitmap = Bitmap.createBitmap(maskBitmap.getWidth(),
                maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        cacheCanvas.setBitmap(bitmap);

        cachePaint.setAlpha(alpha);
        cacheCanvas.drawBitmap(maskBitmap, 0, 0, cachePaint);
        cachePaint.setXfermode(srcInMode);
        cacheCanvas.drawBitmap(bottomBitmap, offset, 0, cachePaint);
        cachePaint.setXfermode(null);
        cacheCanvas.drawBitmap(frameBitmap, 0, 0, cachePaint);
        cacheCanvas.drawBitmap(thumbBitmap, offset, 0, cachePaint);

        return bitmap;
    }

    /**
     * Builds all four end images only when one of them is missing, so callers must clear them
     * first to force a rebuild. The disabled alpha is 255 × 0.75, cut to 191, which matches
     * setEnabled.
     */
    private static void buildCaches() {
        bitmapsDirty = false;
        if (disabledLeftCache == null || disabledRightCache == null
                || enabledLeftCache == null || enabledRightCache == null) {
            disabledLeftCache = createCacheBitmap(
                    (int) (Color.alpha(Color.WHITE) * 0.75f),
                    centerOffset(leftPosition));
            disabledRightCache = createCacheBitmap(
                    (int) (Color.alpha(Color.WHITE) * 0.75f),
                    centerOffset(rightPosition));
            enabledLeftCache = createCacheBitmap(255, centerOffset(leftPosition));
            enabledRightCache = createCacheBitmap(255, centerOffset(rightPosition));
        }
    }

    private void initMetrics(Context context) {
        // A touch counts as a tap only if it ends within the pressed-state duration plus the tap
        // timeout.
        tapTimeout = ViewConfiguration.getPressedStateDuration() + ViewConfiguration.getTapTimeout();
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // Unchecked puts the thumb at rightPosition; a layout's checked state, set by the super
        // constructor, puts it at leftPosition.
        position = checked ? leftPosition : rightPosition;
        drawOffset = centerOffset(position);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Both values are rounded to whole pixels. At density 2 this gives 700 px per second and a
        // 4 px border above and below.
        animDistance = (int) (displayMetrics.density * animationDistanceDp + 0.5f);
        framePadding = (int) (displayMetrics.density * borderDp + 0.5f);
    }

    /**
     * Loads the four source bitmaps only when one of them is missing, but recomputes the sizes and
     * end positions on every call. The thumb uses the unpressed image.
     */
    public static void loadBitmaps(Resources resources) {
        if (bottomBitmap == null || unpressedBitmap == null || frameBitmap == null
                || maskBitmap == null) {
            bottomBitmap = ((BitmapDrawable) resources
                    .getDrawable(DrawableIds.switch_ex_bottom))
                    .getBitmap();
            unpressedBitmap = ((BitmapDrawable) resources
                    .getDrawable(DrawableIds.switch_ex_unpressed))
                    .getBitmap();
            frameBitmap = ((BitmapDrawable) resources
                    .getDrawable(DrawableIds.switch_ex_frame))
                    .getBitmap();
            maskBitmap = ((BitmapDrawable) resources
                            .getDrawable(DrawableIds.switch_ex_mask))
                            .getBitmap();
            thumbBitmap = unpressedBitmap;
        }

        cachePaint.setColor(Color.WHITE);

        thumbWidth = unpressedBitmap.getWidth();
        maskWidth = maskBitmap.getWidth();
        maskHeight = maskBitmap.getHeight();

        // With a 40 px thumb and a 100 px mask the ends are 80 and 20, giving draw offsets 60 and
        // 0.
        leftPosition = maskWidth - thumbWidth / 2;
        rightPosition = thumbWidth / 2;
        buildCaches();
    }

    /**
     * The sign of the speed points toward the target end, positive for checked. The first step is
     * taken from the current position.
     */
    private void startAnimation(boolean checked) {
        animVelocity = checked ? animDistance : -animDistance;
        animPosition = position;
        stepAnimation();
    }

    /**
     * Moves the thumb straight to the end for the new state and redraws only when allowAnimate is
     * set. It then notifies the public listener, followed by the widget listener. Nothing happens
     * when the state is unchanged.
     */
    private void setCheckedInternal(boolean checked, boolean allowAnimate) {
        if (this.checked != checked) {
            this.checked = checked;
            position = checked ? leftPosition : rightPosition;
            drawOffset = centerOffset(position);
            if (allowAnimate) {
                invalidate();
            }
            // If a listener calls setChecked, the state changes, but that nested change is not
            // reported again.
            if (notifying)
                return;
            notifying = true;
            if(checkedChangeListener != null)
                checkedChangeListener.onCheckedChanged(this, this.checked);
            if(widgetCheckedChangeListener != null) {
                widgetCheckedChangeListener.onCheckedChanged(this, this.checked);
            }
            notifying = false;
        }
    }

    private void disallowParentIntercept() {
        parentView = getParent();
        if (parentView != null)
            parentView.requestDisallowInterceptTouchEvent(true);
    }

    private void setPosition(float position) {
        this.position = position;
        drawOffset = centerOffset(position);
        invalidate();
    }

    /**
     * Composes the same layers as createCacheBitmap, but at the current offset and alpha. onDraw
     * uses it for every frame between the ends, so each such frame creates a new bitmap.
     */
    private Bitmap createFrameBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(maskBitmap.getWidth(),
                maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        cacheCanvas.setBitmap(bitmap);

        cachePaint.setAlpha(this.alpha);
        cacheCanvas.drawBitmap(maskBitmap, 0, 0, cachePaint);
        cachePaint.setXfermode(srcInMode);
        cacheCanvas.drawBitmap(bottomBitmap, drawOffset, 0, cachePaint);
        cachePaint.setXfermode(null);
        cacheCanvas.drawBitmap(frameBitmap, 0, 0, cachePaint);
        cacheCanvas.drawBitmap(thumbBitmap, drawOffset, 0, cachePaint);

        return bitmap;
    }

    private void stopAnimation() {
        animating = false;
    }

    private void stepAnimation() {
        // At density 2, each step moves 700 × 16 / 1000 = 11.2 px. Past either end, the position
        // is clamped, the animation stops and the state for that end is posted.
        animPosition += (animVelocity * frameMillis / 1000.0f);
        if (animPosition <= rightPosition) {
            stopAnimation();
            animPosition = rightPosition;
            setCheckedDelayed(false);
        } else if (animPosition >= leftPosition) {
            stopAnimation();
            animPosition = leftPosition;
            setCheckedDelayed(true);
        }
        setPosition(animPosition);
    }

    private void setCheckedDelayed(boolean checked) {
        // Drops any earlier pending commit so only the latest end state is applied, 20 ms later on
        // the handler's looper.
        handler.removeMessages(1);
        handler.sendMessageDelayed(handler.obtainMessage(1, checked), 20L);
    }

    @Override
    public boolean isChecked() {
        return this.checked;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmapsDirty)
            loadBitmaps(resources);
        canvas.save();

        float left = centerOffset(leftPosition);
        float right = centerOffset(rightPosition);

        Bitmap bitmap;
        // A resting switch uses a prerendered image, chosen by an exact match of drawOffset with
        // an end offset. Any other offset is composed fresh.
        if (alpha == 255) {
            if(drawOffset == right) {
                bitmap = enabledRightCache;
            }else if(drawOffset == left) {
                bitmap = enabledLeftCache;
            }else {
                bitmap = this.createFrameBitmap();
            }
        } else if (drawOffset == right) {
            bitmap = disabledRightCache;
        } else if (drawOffset == left) {
            bitmap = disabledLeftCache;
        } else {
            bitmap = this.createFrameBitmap();
        }

        cachePaint.setAlpha(alpha);
        // Drawn framePadding down, matching the extra height that onMeasure adds above and below.
        canvas.drawBitmap(bitmap, 0, framePadding, cachePaint);

        canvas.restore();

        // This block drives the animation. At an end, it stops and, if a touch asked for it, posts
        // the commit. Between the ends, unless a finger is dragging, it takes one more step, and
        // that step's setPosition call invalidates the view and brings the next onDraw.
        if (drawOffset <= right) {
            stopAnimation();
            animPosition = rightPosition;
            if (pendingSettle) {
                setCheckedDelayed(false);
                pendingSettle = false;
            }
        } else if (drawOffset >= left) {
            stopAnimation();
            animPosition = leftPosition;
            if (pendingSettle) {
                setCheckedDelayed(true);
                pendingSettle = false;
            }
        } else {
            if (!dragging) {
                animating = true;
                stepAnimation();
            }
        }
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(SwitchEx.class.getName());
        event.setChecked(checked);
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(SwitchEx.class.getName());
        info.setChecked(checked);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the measure specs. The width is the mask width, and the height is the mask
        // height plus framePadding on each side, so a 60 px mask at density 2 gives 68.
        setMeasuredDimension((int) maskWidth, (int) (maskHeight + 2 * framePadding));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The return value: true while animating or disabled, otherwise isEnabled() unless a drag
        // release returns early.
        boolean handled = true;
        // Touches are consumed but ignored while the thumb is animating or the switch is disabled.
        if (!animating && isEnabled()) {
            int action = event.getAction();
            float x = event.getX();
            float y = event.getY();
            float offsetXEnd = Math.abs(x - downCoordinateX);
            float offsetYEnd = Math.abs(y - downCoordinateY);
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    disallowParentIntercept();
                    downCoordinateX = x;
                    downCoordinateY = y;
                    // A drag is measured from the end where the thumb rests, not from where the
                    // finger lands.
                    downPosition = this.checked ? leftPosition : rightPosition;
                    pendingChecked = this.checked;
                    break;
                case MotionEvent.ACTION_MOVE:
                    dragging = true;
                    // The thumb follows the finger, clamped to the ends. With ends at 20 and 80
                    // the midpoint is 50, so a release at 60 heads to checked.
                    position = downPosition + event.getX() - downCoordinateX;

                    if (position >= leftPosition)
                        position = leftPosition;
                    if (position <= rightPosition)
                        position = rightPosition;
                    pendingChecked = position > (rightPosition + (leftPosition - rightPosition) / 2);
                    drawOffset = centerOffset(position);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    float timeEnd = event.getEventTime() - event.getDownTime();
                    // A tap moves less than touchSlop on both axes and ends within tapTimeout.
                    // Anything else counts as a drag release.
                    boolean isClick = (offsetYEnd < touchSlop
                            && offsetXEnd < touchSlop && timeEnd < tapTimeout);

                    if (!isClick) {
                        // Animates toward the state the drag chose. A long press with no move
                        // keeps the state recorded at the down event, so the thumb stays where it
                        // is.
                        startAnimation(pendingChecked);
                        pendingSettle = true;
                        invalidate();
                        return true;
                    } else {
                        if (clickTask == null) {
                            clickTask = new SwitchExClickTask(this);
                        }

                        // The tap runs as a posted task, and if posting fails the toggle runs at
                        // once.
                        if (!post(clickTask))
                            performClick();
                    }
                    break;
            }
            // Other events ask the next onDraw to commit the state for whichever end the thumb is
            // at.
            pendingSettle = true;
            invalidate();
            handled = isEnabled();
        }
        return handled;
    }

    @Override
    public boolean performClick() {
        // Toggles by animating only. The checked state and the listeners change when the thumb
        // reaches the far end.
        startAnimation(!this.checked);
        return true;
    }

    /**
     * Replaces the shared bottom strip for every switch, then clears and rebuilds the four end
     * images. Passing the same id twice is ignored, but that check is per instance, so another
     * instance may load the same id again.
     */
    public void setBottomDrawable(int resId) {
        if (this.bottomDrawableId != resId) {
            this.bottomDrawableId = resId;
            bottomBitmap = ((BitmapDrawable) resources.getDrawable(resId))
                    .getBitmap();
            disabledLeftCache = null;
            disabledRightCache = null;

            enabledLeftCache = null;
            enabledRightCache = null;
            buildCaches();
            invalidate();
        }
    }

    @Override
    public void setChecked(boolean checked) {
        setCheckedInternal(checked, true);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // This gives 191 when disabled, the same alpha the disabled end images were built with.
        alpha = (enabled ? 255 : (int) (255 * 0.75f));
        super.setEnabled(enabled);
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        checkedChangeListener = listener;
    }

    /**
     * A second, package-private listener, called after the public one on each change.
     */
    void setOnCheckedChangeWidgetListener(OnCheckedChangeListener listener) {
        widgetCheckedChangeListener = listener;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
