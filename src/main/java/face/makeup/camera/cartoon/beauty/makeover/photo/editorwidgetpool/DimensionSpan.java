package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

/**
 * A bullet point: a dot of the given radius, in the text color, before the first line of the
 * spanned paragraph, then the given gap before the text.
 */
public class DimensionSpan implements LeadingMarginSpan {
    private final float radius;
    private final float gap;

    public DimensionSpan(float radius, float gap) {
        this.radius = radius;
        this.gap = gap;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        return (int) Math.ceil(2 * radius + gap);
    }

    @Override
    public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int baseline, int bottom,
                                  CharSequence text, int start, int end, boolean first, Layout layout) {
        if (!(text instanceof Spanned) || ((Spanned) text).getSpanStart(this) != start) {
            return;
        }
        final Paint.Style style = paint.getStyle();
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(x + dir * radius, (top + bottom) / 2.0f, radius, paint);
        paint.setStyle(style);
    }
}
