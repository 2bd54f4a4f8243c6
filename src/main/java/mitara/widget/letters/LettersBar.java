/*
 * Draws a vertical bar of Letter entries and turns touches on it into selections. setLetters must
 * supply a non-empty list before the view is drawn or touched, since both paths divide by or index
 * into it without checks. onDraw samples entries when they cannot all fit at the minimum height
 * and places dot markers between the kept ones. dispatchTouchEvent maps the touch y to an entry
 * and asks the LetterListener to accept it. The settled flag gates highlighting and selection
 * changes.
 */
package mitara.widget.letters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import mitara.widget.ColorIds;
import mitara.widget.DimenIds;
import mitara.widget.DrawableIds;

public class LettersBar extends View {


    private Context context;
    /**
     * Size from the last height spec, 0 under UNSPECIFIED; sampling and gap sizing read it, while
     * slot height in onDraw and the touch mapping use getHeight.
     */
    private int measuredHeight = 0;
    private boolean showBg;
    /**
     * While false, no highlight is drawn, the background stays on, and move and up events leave
     * the selection alone.
     */
    private boolean settled = true;
    private int barWidth;

    /**
     * 每个字母的最小高度
     */
    private int minLetterHeight;
    private int letterFontSize;
    private int letterFontXOffset;

    /**
     * chosenTextColor applies when the bar is settled with another entry selected, or whenever it
     * is not settled; unchosenTextColor applies only when settled with nothing selected.
     */
    int chosenTextColor;
    int unchosenTextColor;
    private int symbolX;
    private int symbolY;

    private Bitmap highlightIcon;
    private int highlightIconX;
    private int highlightIconY;
    private Bitmap dotBitmap;
    private Drawable bgDrawable;

    private Paint paint;

    private List<Letter> letters;
    private LetterListener listener;
    private int selectedIndex = -1;
    private int dotYOffset;
    private int dotXOffset;


    public LettersBar(Context context) {
        this(context, null);
    }

    public LettersBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * paint must exist before initResources, which sets its typeface, size and anti-aliasing.
     */
    public LettersBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        paint = new Paint();
        initResources(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuredHeight = measureSize(heightMeasureSpec);
    }

    private int measureSize(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // AT_MOST is treated like EXACTLY and takes the whole allowance; UNSPECIFIED leaves 0.
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            result = specSize;
        }
        return result;
    }


    private int computeLetterGap(ArrayList<Integer> indexes) {

        int gap = 0;
        if (indexes == null || indexes.size() == 0 || indexes.size() == letters.size()) {
            return gap;
        }

        // Counts slots as the sampled entries plus a separator between each pair, less one when
        // the second-to-last sampled index is letters.size()-2, since onDraw draws no dot after
        // that index.
        int availableLetters = indexes.size() * 2 - 1;

        if (indexes.size() >= 2 && indexes.get(indexes.size() - 2) == letters.size() - 2) {
            availableLetters--;
        }

        // Example: height 1000, min 40, 30 letters sampled to 9 indexes ending 28, 29: 16 slots,
        // spare 1000-640=360, gap 360/16=22; a negative spare gives 0.
        int totalGap = measuredHeight - minLetterHeight * availableLetters;
        gap = totalGap / availableLetters;
        if (gap <= 0) {
            gap = 0;
        }
        return gap;
    }

    public void setLetters(List<Letter> letters) {

        this.letters = letters;
    }

    public void setListener(LetterListener listener) {
        this.listener = listener;
    }

    /**
     * 得到应该绘制的index的列表
     *
     * @return 每个元素是letters数组中的下标
     */
    private ArrayList<Integer> getSampledIndexes() {

        ArrayList<Integer> indexes = new ArrayList<Integer>();
        int sample = 1;
        // Samples only when the height per entry is below the minimum. The stride is the count
        // over (the minimum-height slots that fit, less 2), rounded up, then doubled, and at least
        // 2. Example: 1000 px, min 40, 30 letters: 33<40, ceil(30/23)=2, stride 4.
        if (measuredHeight / letters.size() < minLetterHeight) {
            sample = (int) Math.ceil((float) letters.size() / ((measuredHeight / minLetterHeight) - 2));
            sample = Math.max(2, sample * 2);
        }

        // Index 0 is always kept. The stride loop runs only for a stride under half the count and
        // stops before the last index, which is added when the stride is below the count. Stride 4
        // with 30 letters gives 0, 4, ..., 28, 29.
        int i = 0;
        indexes.add(i);
        if (sample < letters.size() / 2) {
            for (i = sample; i < letters.size() - 1; i += sample) {
                indexes.add(i);
            }
        }

        if (sample < letters.size()) {
            indexes.add(letters.size() - 1);
        }
        return indexes;
    }

    private void drawHighlightIcon(int index, Canvas canvas, float left, float top) {
        if (!isSelected(index)) {
            return;
        }
        if (!settled) {
            return;
        }
        canvas.drawBitmap(highlightIcon, highlightIconX, top - highlightIconY, null);
    }

    private void drawLetter(int index, Canvas canvas, float left, float top,
                                 int position, float height, int gap) {

        if (isSelected(index) && settled) {
            paint.setColor(Color.WHITE);
            paint.setFakeBoldText(true);
        } else if (!hasSelection() && settled) {
            paint.setColor(unchosenTextColor);
            paint.setFakeBoldText(false);
        } else {
            paint.setColor(chosenTextColor);
            paint.setFakeBoldText(false);
        }



        String name = letters.get(index).getName();
        // The text baseline sits 24 px below the slot centre that onDraw passes as top.
        int offset = 24;
        if (name.startsWith(".")) {
            drawDotIndicator(index, canvas, left, top, position, height, gap);
        } else {
            if (letters.get(index).getType() == 1) {
                // Size and bold set here stay on the shared paint until a later entry resets them,
                // and onDraw measures the next name with that paint.
                paint.setTextSize(34);
                paint.setFakeBoldText(true);
            } else {
                paint.setTextSize(letterFontSize);
            }
            canvas.drawText(name, left, top + offset, paint);
        }
    }

    private void initResources(Context context) {
        this.context = context;
        Resources resources = context.getResources();

        barWidth = resources.getDimensionPixelOffset(DimenIds.letters_bar_width);
        minLetterHeight = resources.getDimensionPixelSize(DimenIds.letters_bar_single_letter_min_height);
        letterFontSize = resources.getDimensionPixelOffset(DimenIds.letters_bar_letter_font_size);
        letterFontXOffset = resources.getDimensionPixelOffset(DimenIds.letters_bar_letter_font_x_offset);

        highlightIcon = BitmapFactory.decodeResource(resources, DrawableIds.letters_bar_highlight_icon);
        highlightIconX = resources.getDimensionPixelOffset(DimenIds.letters_bar_highlight_icon_x);
        highlightIconY = resources.getDimensionPixelOffset(DimenIds.letters_bar_highlight_icon_y);

        symbolX = resources.getDimensionPixelOffset(DimenIds.letters_bar_symbol_x);
        symbolY = resources.getDimensionPixelOffset(DimenIds.letters_bar_symbol_y);

        chosenTextColor = resources.getColor(ColorIds.has_chosen_letter_font_color);
        unchosenTextColor = resources.getColor(ColorIds.no_chosen_letter_font_color);

        dotBitmap = BitmapFactory.decodeResource(resources, DrawableIds.letters_bar_dot);
        dotYOffset = resources.getDimensionPixelSize(DimenIds.letters_bar_dot_y_offset);
        dotXOffset =  resources.getDimensionPixelOffset(DimenIds.letters_bar_dot_x_offset);

        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(letterFontSize);
        paint.setAntiAlias(true);
    }

    /**
     * 计算每个字母的高度
     *
     * @param height 总高度
     * @return 每个字母的高度
     */
    private float getLetterHeight(int height) {
        // Divides by the full entry count, not the sampled one, and is floored at minLetterHeight:
        // 1000 px with 30 letters gives 32.8, raised to 40.
        return Math.max(height / (letters.size() + 0.5f), minLetterHeight);
    }

    /**
     * Picks icons[2] when selected and settled, icons[0] when settled with nothing selected, and
     * icons[1] otherwise, so each type 2 Letter needs at least three bitmaps.
     */
    private void drawLetterIcon(int index, Canvas canvas, float left, float top) {

        float x = left - symbolX;
        float y = top - symbolY;
        Bitmap[] icons = letters.get(index).getIcons();
        if (isSelected(index) && settled) {
            canvas.drawBitmap(icons[2], x, y, null);
        } else if (!hasSelection() && settled) {
            canvas.drawBitmap(icons[0], x, y, null);
        } else {
            canvas.drawBitmap(icons[1], x, y, null);
        }
    }

    private void drawDotIndicator(int index, Canvas canvas, float left, float top,
                                       int position, float height, int gap) {
        // Integer arithmetic runs before the float assignment, so an odd remainder drops half a
        // pixel.
        float dotLeft =  (barWidth - dotXOffset - dotBitmap.getWidth()) / 2;
        // The position argument, not top, picks the slot, so onDraw passes the slot after its
        // entry: position 1, height 40, gap 22 gives 62+20-dotYOffset.
        float dotTop = position * (height + gap) + height / 2f - dotYOffset;
        canvas.drawBitmap(dotBitmap, dotLeft, dotTop, null);
    }

    private boolean hasSelection() {
        return selectedIndex != -1;
    }

    private boolean isSelected(int index) {
        return selectedIndex == index;
    }


    /**
     * Returns true for every event, so this view consumes the whole gesture. y maps evenly over
     * all entries, sampled or not: height 1000, 30 letters, y 500 gives 15.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        super.dispatchTouchEvent(event);
        int action = event.getAction();
        float y = event.getY();

        int old = selectedIndex;
        int nowPosition = (int) (y / getHeight() * letters.size());
        switch (action) {
            // Down selects an in-range entry without asking the listener, even when not settled.
            case MotionEvent.ACTION_DOWN:
                if (old != nowPosition && nowPosition >= 0 && nowPosition < letters.size()) {
                    selectedIndex = nowPosition;
                }

                showBg = true;
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                // A listener reply of false keeps the old selection.
                if (settled) {
                    if (old != nowPosition) {
                        if (listener != null && nowPosition >= 0 && nowPosition < letters.size()) {
                            if (listener.onLetterSelected(letters.get(nowPosition).getName())) {
                                selectedIndex = nowPosition;
                            }
                        }
                    }
                }
                showBg = true;
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // While settled, the listener hears the final entry, then the selection and
                // background are cleared whatever it replied; while not settled, both stay as they
                // are.
                if (settled) {
                    if (listener != null && nowPosition >= 0 && nowPosition < letters.size()) {
                        if (listener.onLetterSelected(letters.get(nowPosition).getName())) {
                            selectedIndex = nowPosition;
                        }
                    }
                    selectedIndex = -1;
                    showBg = false;
                }
                invalidate();
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();

        if (showBg || !settled) {
            // Loaded once: a new drawable on every draw would invalidate the view again.
            if (bgDrawable == null)
                bgDrawable = getResources().getDrawable(DrawableIds.letters_bar_background);
            setBackground(bgDrawable);
        } else {
            setBackground(null);
        }

        ArrayList<Integer> indexes = getSampledIndexes();
        int gap = computeLetterGap(indexes);

        boolean fix = gap > 0 && indexes.size() < letters.size();
        float measureTextWidth;
        int position = 0;
        float left;
        float top;
        float letterHeight = getLetterHeight(getHeight());
        for (int index : indexes) {
            measureTextWidth = paint.measureText(letters.get(index).getName());
            // left centres the name on letterFontXOffset; top is the slot centre, e.g. height 40,
            // gap 22, position 2: 62*2+20=144.
            left = letterFontXOffset - measureTextWidth / 2;
            top = (letterHeight + gap) * position + letterHeight / 2;
            drawHighlightIcon(index, canvas, left, top);

            if (letters.get(index).getType() == 2) {
                drawLetterIcon(index, canvas, left, top);
            } else {
                drawLetter(index, canvas, left, top, position, letterHeight, gap);
            }

            position++;
            /**
             * 采样显示时，每个字母后绘制一个圆点并多占一个位置（倒数第二个字母除外）
             */
            if (fix && index != letters.size() - 2) {
                drawDotIndicator(index, canvas, left, top, position, letterHeight, gap);
                position++;
            }
        }
        canvas.restore();
    }


    /**
     * Settling clears the selection; the redraw applies the new highlight and background state.
     */
    public void setSettled(boolean settled) {
        this.settled = settled;
        if (this.settled) {
            selectedIndex = -1;
        }
        invalidate();
    }

    /**
     * Does not invalidate, so the change shows on the next draw.
     */
    public void setShowBg(boolean showBg) {
        this.showBg = showBg;
    }
}
