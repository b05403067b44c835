/*
 * Paints one half of its bounds, left or right as fixed at construction, in a single solid colour.
 * Alpha and colour filter changes go to the shared paint and ask the host to redraw.
 */
package w;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Fills the left or the right half of its bounds with one colour (the two halves of a seek bar
 * whose zero is in the middle).
 */
public class HalfColorDrawable extends Drawable {
    public enum Align {
        LEFT,
        RIGHT
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Align align;

    public HalfColorDrawable(final int color, final Align align) {
        this.align = align;
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(final Canvas canvas) {
        final Rect b = getBounds();
        // Integer division puts an odd extra pixel in the right half: bounds 0 to 101 give middle
        // 50, so the halves are 0..50 and 50..101.
        final int middle = b.left + b.width() / 2;
        if (align == Align.LEFT) {
            canvas.drawRect(b.left, b.top, middle, b.bottom, paint);
        } else {
            canvas.drawRect(middle, b.top, b.right, b.bottom, paint);
        }
    }

    @Override
    public void setAlpha(final int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(final ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because the other half of the bounds is left unpainted.
        return PixelFormat.TRANSLUCENT;
    }
}
