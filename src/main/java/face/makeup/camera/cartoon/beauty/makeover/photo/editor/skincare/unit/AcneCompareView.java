/*
 * Draws a bitmap scaled to fit the view and centred, and during a comparison overlays a second
 * bitmap on the left half of that area. The two photos are handed in through the setters, and each
 * setter and state change calls invalidate() so that onDraw repaints. The after photo takes
 * priority, and the before photo is drawn alone only when there is no after photo. The call order
 * is prepare(), then the setters, then startCompare() and stopCompare(), and release() at the end.
 * The view only drops its references and never recycles the bitmaps itself.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The before/after view of the acne check: it shows the analysed photo (after), and while a
 * comparison runs, the original photo (before) on the left half with a divider line between them.
 */
public class AcneCompareView extends View {
    /**
     * Bitmap filtering smooths the scaled photo, because fit almost never draws it at 1:1.
     */
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect source = new Rect();
    private final RectF target = new RectF();
    private Bitmap beforeImage;
    private Bitmap afterImage;
    private boolean comparing;

    public AcneCompareView(Context context) {
        this(context, null);
    }

    public AcneCompareView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AcneCompareView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dividerPaint.setColor(Color.WHITE);
        // The width is 2 dp converted to pixels. At density 3 it is 6 px.
        dividerPaint.setStrokeWidth(context.getResources().getDisplayMetrics().density * 2);
    }

    /** Readies the view for a new pair of photos: no comparison runs. */
    public void prepare() {
        comparing = false;
        invalidate();
    }

    public void setBeforeImage(Bitmap bitmap) {
        beforeImage = bitmap;
        invalidate();
    }

    public void setAfterImage(Bitmap bitmap) {
        afterImage = bitmap;
        invalidate();
    }

    public void startCompare() {
        comparing = true;
        invalidate();
    }

    public void stopCompare() {
        comparing = false;
        invalidate();
    }

    public boolean isComparing() {
        return comparing;
    }

    /** Drops the photos (the caller owns and recycles them). */
    public void release() {
        comparing = false;
        beforeImage = null;
        afterImage = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // onDraw skips a recycled bitmap, because drawing one would throw.
        Bitmap shown = afterImage != null ? afterImage : beforeImage;
        if (shown == null || shown.isRecycled()) {
            return;
        }
        fit(shown);
        canvas.drawBitmap(shown, null, target, bitmapPaint);
        // The shown != beforeImage test means the split view needs a distinct after photo. With
        // only a before photo, it is simply drawn whole.
        if (comparing && beforeImage != null && !beforeImage.isRecycled() && shown != beforeImage) {
            // The split is the centre of the fitted photo, not of the view, so the divider sits on
            // the photo even when it is letterboxed.
            float split = target.centerX();
            // Saving and restoring the canvas limits the clip to the before photo. The divider and
            // later draws are therefore not cut off.
            int save = canvas.save();
            canvas.clipRect(target.left, target.top, split, target.bottom);
            // fit overwrites target with the before photo's rectangle, so the divider's top and
            // bottom follow that photo.
            fit(beforeImage);
            canvas.drawBitmap(beforeImage, null, target, bitmapPaint);
            canvas.restoreToCount(save);
            canvas.drawLine(split, target.top, split, target.bottom, dividerPaint);
        }
    }

    /** The photo's rectangle, scaled to fit the view and centred. */
    private void fit(Bitmap bitmap) {
        source.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        float scale = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        float w = bitmap.getWidth() * scale;
        float h = bitmap.getHeight() * scale;
        float left = (getWidth() - w) / 2;
        float top = (getHeight() - h) / 2;
        target.set(left, top, left + w, top + h);
    }
}
