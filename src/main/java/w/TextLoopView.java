/*
 * Shows a looping row of names centred on the selected one; indices are wrapped modulo the list
 * size, so the row never ends. Taps and flings go through a GestureDetector to select, which wraps
 * the target index, stores it, redraws and notifies the listener, while setSelectedIndex changes
 * the index without notifying. onDraw places each name at the centre plus a whole number of slot
 * widths, a slot being the view width divided by the display count.
 */
package w;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A one-line carousel of category names that loops around: the selected name is in the middle in
 * the highlight colour, with its neighbours on both sides. A tap on a neighbour or a swipe selects
 * another name.
 */
public class TextLoopView extends View {
    public interface OnIndexChangeListener {
        /**
         * left: the newly selected name was to the left of the middle.
         */
        void onIndexChanged(int index, boolean byUser, boolean left);
    }

    private final List<String> categories = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;
    /**
     * Also sets the slot width; a fractional count such as 3.5 leaves part-names at the edges.
     */
    private float displayCount = 3f;
    private int selectedIndex;
    private int normalColor = 0xFF000000;
    private int highlightColor = 0xFFF23B77;
    private OnIndexChangeListener listener;

    public TextLoopView(final Context context) {
        this(context, null);
    }

    public TextLoopView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextLoopView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(final MotionEvent e) {
                // Claiming the down event keeps the detector receiving the rest of the gesture,
                // which tap and fling detection need.
                return true;
            }

            @Override
            public boolean onSingleTapUp(final MotionEvent e) {
                final float slot = slotWidth();
                // The width is 0 before layout.
                if (slot <= 0) {
                    return false;
                }
                // Finds the slot that was hit: a 300 px width and a count of 3 give 100 px slots
                // around x 150; a tap at x 260 gives round(1.1) = 1, the next name, a tap at 40
                // gives -1, and a tap at 180 gives 0, the middle, which selects nothing.
                final int offset = Math.round((e.getX() - getWidth() / 2f) / slot);
                if (offset != 0) {
                    select(selectedIndex + offset, true, offset < 0);
                }
                return true;
            }

            @Override
            public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
                // Only a mostly horizontal fling counts.
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    // A swipe to the left brings the name on the right to the middle.
                    final boolean fromLeft = velocityX > 0;
                    // A rightward fling (positive velocity) selects the previous index and reports
                    // left as true.
                    select(selectedIndex + (fromLeft ? -1 : 1), true, fromLeft);
                    return true;
                }
                return false;
            }
        });
    }

    public void setCategoryList(final List<String> list) {
        // The names are copied, so later changes to the caller's list do not show here; null
        // leaves the list empty.
        categories.clear();
        if (list != null) {
            categories.addAll(list);
        }
        // Keeps the selection in range; an emptied list also resets it to 0.
        if (selectedIndex >= categories.size()) {
            selectedIndex = 0;
        }
        invalidate();
    }

    /**
     * How many names fit across the view.
     */
    public void setDisplayCount(final float count) {
        // At least one, so a slot is never wider than the view.
        displayCount = Math.max(1f, count);
        invalidate();
    }

    /**
     * Selects a name without telling the listener.
     */
    public void setSelectedIndex(final int index) {
        // wrap divides by the list size, so an empty list leaves the index alone.
        if (!categories.isEmpty()) {
            selectedIndex = wrap(index);
            invalidate();
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setNormalColor(final int color) {
        normalColor = color;
        invalidate();
    }

    public void setHighlightColor(final int color) {
        highlightColor = color;
        invalidate();
    }

    public void setTypeface(final Typeface typeface) {
        paint.setTypeface(typeface);
        invalidate();
    }

    public void setOnIndexChangeListener(final OnIndexChangeListener listener) {
        this.listener = listener;
    }

    private int wrap(final int index) {
        final int size = categories.size();
        // Java's % keeps the sign, so the extra + size folds negatives in: with 5 names, -1 gives
        // 4 and 7 gives 2. Needs a non-empty list.
        return ((index % size) + size) % size;
    }

    private float slotWidth() {
        return getWidth() / displayCount;
    }

    private void select(final int index, final boolean byUser, final boolean left) {
        if (categories.isEmpty()) {
            return;
        }
        final int wrapped = wrap(index);
        // Selecting the current index again neither redraws nor notifies; with a single name every
        // tap and fling ends here.
        if (wrapped == selectedIndex) {
            return;
        }
        selectedIndex = wrapped;
        invalidate();
        if (listener != null) {
            listener.onIndexChanged(wrapped, byUser, left);
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Falls back to View's handling when the detector does not consume the event.
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (categories.isEmpty()) {
            return;
        }
        final float slot = slotWidth();
        final float centerX = getWidth() / 2f;
        // Centres the text vertically: ascent is negative, so with ascent -30 and descent 8 the
        // baseline sits 11 px below the middle.
        final float baseline = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f;
        // Draws side names on each side of the middle: a count of 3 gives side 2, five names, the
        // outer two centred two slots out, beyond the edges of a 3-slot width, so only part of
        // each may show.
        final int side = (int) Math.ceil(displayCount / 2f);
        for (int offset = -side; offset <= side; offset++) {
            // Short lists draw fewer offsets: with 3 names and side 2, 3 < 5 and 3 / 2 = 1, so
            // only offsets -1, 0 and 1 are drawn, each name once.
            if (categories.size() < 2 * side + 1 && Math.abs(offset) > categories.size() / 2) {
                continue;
            }
            paint.setColor(offset == 0 ? highlightColor : normalColor);
            canvas.drawText(categories.get(wrap(selectedIndex + offset)), centerX + offset * slot, baseline, paint);
        }
    }
}
