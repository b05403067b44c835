/*
 * Wraps another drawable and draws only a part of it, chosen by this drawable's level. Bounds,
 * level, alpha and colour filter are passed down to the inner drawable. Its own redraw and
 * scheduling requests are passed up through the Drawable.Callback methods, so a changing inner
 * drawable still repaints whatever holds this one. Each draw works out a clip rectangle from the
 * current bounds and level and draws the inner drawable through it.
 */
package w;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Clips another drawable by its level (0..10000) from the far end: a horizontal one shows the
 * right (10000 - level) / 10000 of it, a vertical one the bottom part. Level 0 shows it all and
 * level 10000 shows nothing; the reverse of a ClipDrawable with Gravity.LEFT.
 */
public class ReverseClipDrawable extends Drawable implements Drawable.Callback {
    public enum Orientation {
        HORIZONTAL,
        VERTICAL
    }

    private static final int MAX_LEVEL = 10000;

    private final Drawable drawable;
    private final Orientation orientation;
    /**
     * Reused on every draw, so drawing allocates nothing.
     */
    private final Rect clip = new Rect();

    public ReverseClipDrawable(final Drawable drawable, final Orientation orientation) {
        this.drawable = drawable;
        this.orientation = orientation;
        // Registering as the callback routes the inner drawable's invalidate and schedule calls
        // into the three forwarding methods at the end.
        drawable.setCallback(this);
    }

    @Override
    protected void onBoundsChange(final Rect bounds) {
        // The inner drawable gets the full bounds; the cut is made by clipping at draw time, so
        // the visible part is not squeezed.
        drawable.setBounds(bounds);
    }

    @Override
    protected boolean onLevelChange(final int level) {
        drawable.setLevel(level);
        // The clip depends on the level, so a new level needs a redraw; returning true tells the
        // caller the appearance changed.
        invalidateSelf();
        return true;
    }

    @Override
    public void draw(final Canvas canvas) {
        final int level = getLevel();
        // At the maximum level the visible part is empty, so nothing is drawn.
        if (level >= MAX_LEVEL) {
            return;
        }
        final Rect b = getBounds();
        clip.set(b);
        if (orientation == Orientation.HORIZONTAL) {
            // Integer math: with bounds left 0, width 200 and level 2500, left becomes 0 + 200 *
            // 2500 / 10000 = 50, showing x 50 to 200.
            clip.left = b.left + b.width() * level / MAX_LEVEL;
        } else {
            clip.top = b.top + b.height() * level / MAX_LEVEL;
        }
        // save and restore limit the clip to this draw, so later drawing on the same canvas is not
        // cut.
        canvas.save();
        canvas.clipRect(clip);
        drawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getIntrinsicWidth() {
        return drawable.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return drawable.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(final int alpha) {
        drawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(final ColorFilter colorFilter) {
        drawable.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Part of the bounds is left unpainted, so the drawable is never reported opaque.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void invalidateDrawable(final Drawable who) {
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable(final Drawable who, final Runnable what, final long when) {
        scheduleSelf(what, when);
    }

    @Override
    public void unscheduleDrawable(final Drawable who, final Runnable what) {
        unscheduleSelf(what);
    }
}
