package w;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view whose text has an outline: the text is drawn once as a stroke in the outline colour
 * and then filled in its own colour on top.
 */
public class OutlineTextView extends TextView {
    private int outlineColor = 0xFF000000;
    private float outlineWidth;
    private boolean drawingOutline;

    public OutlineTextView(final Context context) {
        super(context);
    }

    public OutlineTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public OutlineTextView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOutlineColor(final int color) {
        outlineColor = color;
        invalidate();
    }

    /**
     * The outline's width in pixels; 0 draws no outline.
     */
    public void setOutlineWidth(final float width) {
        outlineWidth = width;
        invalidate();
    }

    /**
     * While the outline is drawn, invalidations from changing the text colour are ignored.
     */
    @Override
    public void invalidate() {
        if (!drawingOutline) {
            super.invalidate();
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (outlineWidth > 0) {
            final ColorStateList textColors = getTextColors();
            final Paint paint = getPaint();
            drawingOutline = true;
            setTextColor(outlineColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(outlineWidth);
            super.onDraw(canvas);
            paint.setStyle(Paint.Style.FILL);
            setTextColor(textColors);
            drawingOutline = false;
        }
        super.onDraw(canvas);
    }
}
