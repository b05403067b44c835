/*
 * Draws a TextView's text twice per frame with the same paint, first as a stroke in one colour and
 * then filled in another on top, switching the text colour and paint style between the two
 * super.onDraw calls. A flag set for the length of onDraw makes invalidate ignore the redraw
 * requests those colour changes raise. A height ratio, applied when it is set and whenever the
 * height changes, can set the text size in pixels from the view's height.
 */
package w;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A text view that draws its text filled in one colour with a stroke of another around it. The
 * text size can follow the view's height (see {@link #setTextHeightRatio(float)}).
 */
public class StrokeTextView extends TextView {
    private int fillColor = 0xFFFFFFFF;
    private int strokeColor = 0xFF000000;
    private float heightRatio;
    /**
     * True only inside onDraw; read by invalidate.
     */
    private boolean drawing;

    public StrokeTextView(final Context context) {
        super(context);
    }

    public StrokeTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public StrokeTextView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTextFillColor(final int color) {
        fillColor = color;
        invalidate();
    }

    public void setTextStrokeColor(final int color) {
        strokeColor = color;
        invalidate();
    }

    /**
     * The text size as a fraction of the view's height; 0 keeps the set text size.
     */
    public void setTextHeightRatio(final float ratio) {
        heightRatio = ratio;
        // Before layout getHeight() is 0 and nothing happens here; onSizeChanged applies the ratio
        // once a height is known.
        applyHeightRatio(getHeight());
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyHeightRatio(h);
    }

    private void applyHeightRatio(final int height) {
        if (heightRatio > 0 && height > 0) {
            // E.g. a height of 60 px and a ratio of 0.5 give a 30 px text size.
            final float size = height * heightRatio;
            // Skips setTextSize when the size is already right, since setting it again would lay
            // the text out again.
            if (size != getTextSize()) {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
        }
    }

    @Override
    public void invalidate() {
        // The setTextColor calls in onDraw would otherwise ask for another draw, and each draw
        // would start the next.
        if (!drawing) {
            super.invalidate();
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        final Paint paint = getPaint();
        drawing = true;
        setTextColor(strokeColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // One eighth of the text size, never under 1 px: 40 px text gets a 5 px stroke, 6 px text
        // gets 1 px.
        paint.setStrokeWidth(Math.max(1f, getTextSize() / 8f));
        super.onDraw(canvas);
        // The fill pass covers the inner half of the stroke, leaving an outline around each glyph.
        paint.setStyle(Paint.Style.FILL);
        setTextColor(fillColor);
        super.onDraw(canvas);
        drawing = false;
    }
}
