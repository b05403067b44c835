/*
 * Fills the padded area with one colour. With a mask bitmap, the colour shows through the mask's
 * alpha, scaled to fit and centred. With no mask, or a recycled one, it draws a rounded rectangle
 * instead. Both paths reuse the single paint, so each one resets the colour filter and colour it
 * depends on.
 */
package w;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A colour drawn in the shape of a mask bitmap (a nail or a patch of eye shadow): the mask's
 * opaque pixels take the colour, scaled to fit the view. Without a mask, a rounded swatch.
 */
public class NailColorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Rect src = new Rect();
    private final RectF dst = new RectF();
    private Bitmap mask;
    private int color;

    public NailColorView(final Context context) {
        this(context, null);
    }

    public NailColorView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NailColorView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setColor(final Bitmap mask, final int color) {
        this.mask = mask;
        this.color = color;
        invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        final float width = getWidth() - getPaddingLeft() - getPaddingRight();
        final float height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (mask == null || mask.isRecycled()) {
            paint.setColorFilter(null);
            paint.setColor(color);
            dst.set(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + width, getPaddingTop() + height);
            // The corner radius is a quarter of the shorter side: 80 by 40 px gives 10 px.
            final float radius = Math.min(width, height) / 4f;
            canvas.drawRoundRect(dst, radius, radius, paint);
            return;
        }
        // The smaller ratio keeps the whole mask visible: a 50 by 50 mask in a 100 by 60 area
        // scales by 1.2 to 60 by 60, centred with left at 20.
        final float scale = Math.min(width / mask.getWidth(), height / mask.getHeight());
        final float w = mask.getWidth() * scale;
        final float h = mask.getHeight() * scale;
        final float left = getPaddingLeft() + (width - w) / 2f;
        final float top = getPaddingTop() + (height - h) / 2f;
        src.set(0, 0, mask.getWidth(), mask.getHeight());
        dst.set(left, top, left + w, top + h);
        // Opaque white stops an alpha left in the paint by the swatch path's colour from fading
        // the bitmap. SRC_IN then keeps the colour only where the mask has alpha.
        paint.setColor(0xFFFFFFFF);
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(mask, src, dst, paint);
    }
}
