/*
 * maxTextSize holds the size last set through setTextSize (or the initial one) and is the largest
 * size tried. On each layout, fitText measures the text with a StaticLayout at sizes stepping down
 * 1px from that cap, and applies the first size that fits the height and line limit, never below
 * 8sp. Text changes request a layout, so the text is refitted. The fitted size is applied through
 * super.setTextSize, so the cap itself is left unchanged.
 */
package w;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A text view that shrinks its text size, down to a minimum, until the text fits its width and
 * height.
 */
public class AutoResizeTextView extends TextView {
    /**
     * In sp; converted to pixels for the current display in fitText.
     */
    private static final float MIN_TEXT_SIZE_SP = 8f;

    /**
     * In pixels, because getTextSize returns pixels whatever unit was set.
     */
    private float maxTextSize;
    private final TextPaint measurePaint = new TextPaint();

    public AutoResizeTextView(final Context context) {
        this(context, null);
    }

    public AutoResizeTextView(final Context context, final AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AutoResizeTextView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        maxTextSize = getTextSize();
    }

    @Override
    public void setTextSize(final int unit, final float size) {
        super.setTextSize(unit, size);
        maxTextSize = getTextSize();
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Fits to the bounds just assigned, net of compound padding.
        fitText(right - left, bottom - top);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int lengthBefore, final int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // The new text may need another size; the layout this requests runs onLayout, which
        // refits.
        requestLayout();
    }

    private void fitText(final int viewWidth, final int viewHeight) {
        final int width = viewWidth - getCompoundPaddingLeft() - getCompoundPaddingRight();
        final int height = viewHeight - getCompoundPaddingTop() - getCompoundPaddingBottom();
        final CharSequence text = getText();
        // Nothing to fit before layout or with empty text.
        if (width <= 0 || height <= 0 || text.length() == 0) {
            return;
        }
        final float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        float size = maxTextSize;
        // A copy of the paint is used for measuring, so the shown text size changes only once.
        measurePaint.set(getPaint());
        // Example: cap 40px, minimum 8sp = 16px at density 2: tries 40, 39, … and stops at the
        // first fit; if none fits, the loop ends at 16.
        while (size > minSize) {
            measurePaint.setTextSize(size);
            final StaticLayout layout = new StaticLayout(text, measurePaint, width,
                    Layout.Alignment.ALIGN_NORMAL, getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
            // getMaxLines is -1 when no line limit is set, so only the height counts then.
            if (layout.getHeight() <= height && (getMaxLines() <= 0 || layout.getLineCount() <= getMaxLines())) {
                break;
            }
            size -= 1f;
        }
        // A fractional cap can step below the minimum, e.g. 16.5 then 15.5, so it is raised back
        // to 16.
        size = Math.max(size, minSize);
        if (size != getTextSize()) {
            // Calling super keeps maxTextSize as it is, so longer text can shrink and shorter text
            // can grow back to the cap.
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
