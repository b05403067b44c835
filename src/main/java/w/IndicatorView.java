/*
 * Draws a centred row of dots, one per page, with the selected dot using a separate drawable. The
 * static setup calls load both drawables, reset the selection to the first dot and then set the
 * count, which clamps the index and triggers a new measure and draw. Measuring and drawing size
 * every dot as a square of the larger of the two drawables' widths. A missing drawable falls back
 * to a 7 dp plain circle.
 */
package w;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A row of page dots: one per page, the current page's dot drawn with the selected drawable.
 */
public class IndicatorView extends View {
    private static final float DEFAULT_SPACING_DP = 6f;
    private static final float DEFAULT_DOT_DP = 7f;

    private int count;
    private int index;
    private Drawable normalDot;
    private Drawable selectedDot;
    /**
     * Gap between dots in pixels, converted from dp.
     */
    private float spacing;
    private final Paint fallbackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public IndicatorView(final Context context) {
        this(context, null);
    }

    public IndicatorView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndicatorView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        spacing = dp(DEFAULT_SPACING_DP);
    }

    private float dp(final float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Sets the number of dots and their drawables, with the default spacing.
     */
    public static void init(final IndicatorView view, final int count, final int normalDotRes, final int selectedDotRes) {
        setup(view, count, normalDotRes, selectedDotRes, DEFAULT_SPACING_DP);
    }

    /**
     * Sets the number of dots, their drawables and the space between them in dp.
     */
    public static void setup(final IndicatorView view, final int count, final int normalDotRes, final int selectedDotRes,
                             final float spacingDp) {
        view.normalDot = loadDrawable(view, normalDotRes);
        view.selectedDot = loadDrawable(view, selectedDotRes);
        view.spacing = view.dp(spacingDp);
        // Reset before setCount so the new row always starts on its first dot.
        view.index = 0;
        view.setCount(count);
    }

    private static Drawable loadDrawable(final IndicatorView view, final int res) {
        try {
            // A resource id of 0, or one that fails to load, gives null, which onDraw replaces
            // with a white circle.
            return res != 0 ? view.getContext().getDrawable(res) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    public int getCount() {
        return count;
    }

    public void setCount(final int count) {
        // Negative counts become 0, and an index past the end moves to the last dot. Index 4 with
        // a new count of 3 becomes 2, and a count of 0 gives index 0.
        this.count = Math.max(0, count);
        if (index >= this.count) {
            index = Math.max(0, this.count - 1);
        }
        requestLayout();
        invalidate();
    }

    public int getIndex() {
        return index;
    }

    /**
     * Selects a dot; an index outside the dots is ignored.
     */
    public void setIndex(final int index) {
        if (index >= 0 && index < count && index != this.index) {
            this.index = index;
            invalidate();
        }
    }

    private int dotSize(final Drawable d) {
        // Only the intrinsic width is read, because the dot is drawn square. A drawable with no
        // positive intrinsic width uses 7 dp.
        return d != null && d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : (int) dp(DEFAULT_DOT_DP);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int dot = Math.max(dotSize(normalDot), dotSize(selectedDot));
        // Three dots of 20 px with 12 px spacing need 3 * 20 + 2 * 12 = 84 px, plus the horizontal
        // padding.
        final int width = (int) (count * dot + Math.max(0, count - 1) * spacing) + getPaddingLeft() + getPaddingRight();
        final int height = dot + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (count == 0) {
            return;
        }
        final int dot = Math.max(dotSize(normalDot), dotSize(selectedDot));
        final float total = count * dot + (count - 1) * spacing;
        // The row is centred in the whole view, padding aside; in a 200 px wide view the 84 px row
        // starts at x = 58.
        float x = (getWidth() - total) / 2f;
        final float y = (getHeight() - dot) / 2f;
        for (int i = 0; i < count; i++) {
            final Drawable d = i == index ? selectedDot : normalDot;
            if (d != null) {
                d.setBounds((int) x, (int) y, (int) x + dot, (int) y + dot);
                d.draw(canvas);
            } else {
                fallbackPaint.setColor(i == index ? 0xFFFFFFFF : 0x80FFFFFF);
                canvas.drawCircle(x + dot / 2f, y + dot / 2f, dot / 2f, fallbackPaint);
            }
            x += dot + spacing;
        }
    }
}
