/*
 * Paints two bitmaps inside an oval, the first filling the whole oval and the second laid over it
 * with a vertical fade so that it shows only in the lower part. The constructor wraps each bitmap
 * in a clamped shader. onBoundsChange stretches both shaders to the new bounds and builds the
 * fading shader for the second paint. draw then fills the same oval twice, with the first layer
 * underneath.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.skuset.hairdye;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import com.pf.common.utility.BitmapDrawableUtils;

import w.drawable.BaseDrawable;

public final class DualBitmapDrawable extends BaseDrawable {
    /**
     * Gradient stops run from alpha 0 up to 45% of the height to full alpha from 55%: with h =
     * 200, the second bitmap is hidden above y = 90, fully shown below y = 110, and blends in
     * between.
     */
    private static final int[] GRADIENT_COLORS = { Color.TRANSPARENT, Color.WHITE };
    private static final float[] GRADIENT_POSITIONS = { 0.45f, 0.55f };

    private final Bitmap firstBitmap;
    private final Bitmap secondBitmap;
    private final Paint firstPaint = BitmapDrawableUtils.createPaint();
    private final Paint secondPaint = BitmapDrawableUtils.createPaint();
    private final RectF bounds = new RectF();
    private final Shader firstShader;
    private final Shader secondShader;

    public DualBitmapDrawable(Bitmap firstBitmap, Bitmap secondBitmap) {
        this.firstBitmap = firstBitmap;
        this.secondBitmap = secondBitmap;
        this.firstShader = new BitmapShader(firstBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        this.secondShader = new BitmapShader(secondBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // Only the first paint gets its shader here, because the second paint's shader combines
        // with a gradient that needs the height, so it is set in onBoundsChange and stays unset
        // until the bounds are first set.
        this.firstPaint.setShader(firstShader);
    }

    Bitmap getFirstBitmap() {
        return firstBitmap;
    }

    Bitmap getSecondBitmap() {
        return secondBitmap;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        int w = bounds.width();
        int h = bounds.height();
        Matrix m1 = new Matrix();
        // FILL scales each axis on its own and ignores aspect ratio: a 100x50 bitmap in 200x200
        // bounds scales 2x across and 4x down.
        m1.setRectToRect(
                new RectF(0, 0, firstBitmap.getWidth(), firstBitmap.getHeight()),
                new RectF(0, 0, w, h),
                Matrix.ScaleToFit.FILL);
        this.firstShader.setLocalMatrix(m1);

        Matrix m2 = new Matrix();
        m2.setRectToRect(
                new RectF(0, 0, secondBitmap.getWidth(), secondBitmap.getHeight()),
                new RectF(0, 0, w, h),
                Matrix.ScaleToFit.FILL);
        this.secondShader.setLocalMatrix(m2);

        Shader s = new LinearGradient(
                0, 0, 0, h,
                GRADIENT_COLORS, GRADIENT_POSITIONS, Shader.TileMode.CLAMP);
        // DST_IN keeps the second bitmap's colors (the destination, shader A) and scales them by
        // the gradient's alpha (the source, shader B), which produces the fade.
        this.secondPaint.setShader(new ComposeShader(secondShader, s, PorterDuff.Mode.DST_IN));
    }

    @Override
    public void draw(Canvas canvas) {
        bounds.set(getBounds());
        // The order matters: the second oval goes over the first, so its transparent top lets the
        // first bitmap show through.
        canvas.drawOval(bounds, firstPaint);
        canvas.drawOval(bounds, secondPaint);
    }
}
