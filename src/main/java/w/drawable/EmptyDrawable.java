/*
 * Supplies a drawable whose drawing, alpha and colour-filter calls all do nothing.
 */
package w.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A drawable that draws nothing and has no size.
 */
public class EmptyDrawable extends Drawable {
    @Override
    public void draw(final Canvas canvas) {
    }

    /**
     * Alpha is ignored, since nothing is drawn for it to blend.
     */
    @Override
    public void setAlpha(final int alpha) {
    }

    @Override
    public void setColorFilter(final ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        // Reports transparency, matching draw() leaving the canvas untouched.
        return PixelFormat.TRANSPARENT;
    }
}
