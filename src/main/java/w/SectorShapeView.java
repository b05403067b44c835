/*
 * Paints a bitmap into a circle through a BitmapShader. setBitmap builds the shader and requests a
 * redraw, and each onDraw fits the shader with a matrix so that the bitmap, centred and cropped,
 * covers a circle whose diameter is the view's shorter side.
 */
package w;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a bitmap cut to a circle, scaled to fill the view.
 */
public class SectorShapeView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix matrix = new Matrix();
    private Bitmap bitmap;

    public SectorShapeView(final Context context) {
        super(context);
    }

    public SectorShapeView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public SectorShapeView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBitmap(final Bitmap bitmap) {
        this.bitmap = bitmap;
        // A null bitmap clears the shader; the cover scaling in onDraw keeps the circle inside the
        // scaled bitmap, so the clamped edges are not stretched into view.
        paint.setShader(bitmap != null ? new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) : null);
        invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // Also guards the getShader call below, which is null when no bitmap was set, and avoids
        // dividing by a zero size.
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return;
        }
        final float size = Math.min(getWidth(), getHeight());
        // Cover scaling takes the larger factor: a 200 by 100 view and a 400 by 200 bitmap give
        // size 100 and scale max(0.25, 0.5) = 0.5, a 200 by 100 image.
        final float scale = Math.max(size / bitmap.getWidth(), size / bitmap.getHeight());
        matrix.setScale(scale, scale);
        // Centres the scaled bitmap on the view; in that example both shifts are (200 - 200) / 2 =
        // 0 and (100 - 100) / 2 = 0.
        matrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2f, (getHeight() - bitmap.getHeight() * scale) / 2f);
        paint.getShader().setLocalMatrix(matrix);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, size / 2f, paint);
    }
}
