/*
 * Shows a before/after pair of images stacked as one background: the after image fills the view
 * and the before image sits on top, clipped from the left. A split ratio from 0 to 1 sets how much
 * of the before image shows; horizontal drags change it while compare mode is on. When compare
 * mode is on, onDraw also draws a divider bitmap at the split. initialize must run before the
 * setters and compare toggles take effect, and release returns the view to idle so that initialize
 * can run again.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.PaintUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

import w.drawable.EmptyDrawable;

public final class SkinCareCompareView extends View {
    private final Paint dividerPaint;
    private final RectF dividerRect;
    private Bitmap dividerBitmap;
    /**
     * True before initialize and after release; while true, the image setters are ignored, compare
     * toggles only record the flag, and onDraw draws nothing.
     */
    private boolean idle;
    private boolean compareEnabled;
    private LayerDrawable layerDrawable;
    private Bitmap beforeBitmap;
    private Bitmap afterBitmap;
    /**
     * Fraction of the width, kept in 0..1, where the before image stops; drawable levels are this
     * value times 10000.
     */
    private float splitRatio;

    @SuppressWarnings("unused")
    public SkinCareCompareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dividerPaint = PaintUtils.createPaint();
        dividerRect = new RectF();
        splitRatio = 0.5f;
        idle = true;
    }

    @SuppressWarnings("unused")
    public SkinCareCompareView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dividerPaint = PaintUtils.createPaint();
        dividerRect = new RectF();
        splitRatio = 0.5f;
        idle = true;
    }

    public void initialize() {
        // Repeat calls do nothing until release sets idle again.
        if (!idle) {
            return;
        }
        idle = false;

        try {
            dividerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_skincare_divider_n);
        } catch (Throwable ignore) {
            // ignore
        }
        // Empty drawables give the layer a clip layer at index 1 before any image arrives, which
        // setBeforeDrawableLevel needs.
        applyDrawables(new EmptyDrawable(), new EmptyDrawable());
        attachTouchListener();
    }

    private void applyDrawables(Drawable beforeDrawable, Drawable afterDrawable) {
        // A ClipDrawable with LEFT gravity shows level/10000 of its width from the left, so level
        // 5000 shows the left half of the before image over the after image.
        final ClipDrawable clipDrawable = new ClipDrawable(beforeDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        layerDrawable = new LayerDrawable(new Drawable[]{afterDrawable, clipDrawable});
        setBackgroundDrawableInternal(layerDrawable);
        // With compare off, level 10000 lets the before image cover the whole view.
        setBeforeDrawableLevel(compareEnabled ? (int) (splitRatio * 10000.0f) : 10000);
    }

    private void setBackgroundDrawableInternal(Drawable drawable) {
        try {
            //noinspection deprecation
            super.setBackground(drawable);
        } catch (UnsupportedOperationException ignore) {
            //noinspection deprecation
            super.setBackgroundDrawable(drawable);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void attachTouchListener() {
        super.setOnTouchListener(new OnTouchListener() {
            private float downX;
            private float startRatio;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (compareEnabled) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            downX = event.getX();
                            // The ratio at touch-down is kept so that moves are measured from
                            // where the drag began rather than added up step by step.
                            startRatio = splitRatio;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            float dx = event.getX() - downX;
                            // Example: width 1000, ratio 0.5 at down, finger moved 200 px right
                            // gives 0.7 and level 7000; dragging past an edge is clamped to 0 or
                            // 1.
                            splitRatio = startRatio + dx / (float) getWidth();
                            splitRatio = Math.min(1.0f, Math.max(0.0f, splitRatio));
                            setBeforeDrawableLevel((int) (splitRatio * 10000.0f));
                            break;
                    }
                }
                // Events are consumed even when compare is off.
                return true;
            }
        });
    }

    public void setBeforeImage(Bitmap bitmap) {
        // Passing the same bitmap again skips rebuilding; the other image is kept, or left empty
        // if not yet set.
        if (idle || (bitmap == beforeBitmap)) {
            return;
        }

        beforeBitmap = bitmap;
        Drawable beforeDrawable = new BitmapDrawable(getResources(), beforeBitmap);
        Drawable afterDrawable = afterBitmap != null
                ? new BitmapDrawable(getResources(), afterBitmap)
                : new EmptyDrawable();

        applyDrawables(beforeDrawable, afterDrawable);
    }

    public void setAfterImage(Bitmap bitmap) {
        if (idle || (bitmap == afterBitmap)) {
            return;
        }

        afterBitmap = bitmap;
        Drawable beforeDrawable = beforeBitmap != null
                ? new BitmapDrawable(getResources(), beforeBitmap)
                : new EmptyDrawable();
        Drawable afterDrawable = new BitmapDrawable(getResources(), afterBitmap);
        applyDrawables(beforeDrawable, afterDrawable);
    }

    private void setBeforeDrawableLevel(int level) {
        // Index 1 is the ClipDrawable placed by applyDrawables, so layerDrawable must exist, which
        // initialize ensures.
        ClipDrawable clipDrawable = (ClipDrawable) layerDrawable.getDrawable(1);
        clipDrawable.setLevel(level);
        clipDrawable.invalidateSelf();
    }

    public void enableCompare() {
        compareEnabled = true;
        // The flag is kept while idle, so applyDrawables uses it after initialize.
        if (idle) {
            return;
        }
        // Each enable resets the split to the middle.
        splitRatio = 0.5f;
        setBeforeDrawableLevel((int) (splitRatio * 10000.0f));
    }

    public void disableCompare() {
        compareEnabled = false;
        if (idle) {
            return;
        }
        setBeforeDrawableLevel(10000);
    }

    public void release() {
        idle = true;
        setBackgroundDrawableInternal(null);
        dividerBitmap = null;
        beforeBitmap = null;
        afterBitmap = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (idle) {
            return;
        }
        super.onDraw(canvas);
        if (compareEnabled && Bitmaps.isValid(dividerBitmap)) {
            drawDivider(canvas);
        }
    }

    private void drawDivider(Canvas canvas) {
        // The divider is scaled to two thirds of the view height, keeping its aspect ratio,
        // top-aligned and centred on the split. Example: a 20x100 bitmap in a 1080x1000 view at
        // ratio 0.5 scales by 6.7 to 134x670, spanning x 473..607.
        final float destHeight = getHeight() * 0.67f;
        final float dividerScale = destHeight / (float) dividerBitmap.getHeight();
        final float w = (float) dividerBitmap.getWidth() * dividerScale;
        final float h = (float) dividerBitmap.getHeight() * dividerScale;
        final float centerX = (float) getWidth() * splitRatio;
        final float t = 0;
        final float l = centerX - 0.5f * w;
        final float r = l + w;
        final float b = t + h;
        dividerRect.set(l, t, r, b);

        canvas.drawBitmap(dividerBitmap, null, dividerRect, dividerPaint);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setBackground(Drawable background) {
        // External background changes are blocked so the compare layer stays in place.
        throw new UnsupportedOperationException();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setBackgroundResource(int resId) {
        throw new UnsupportedOperationException();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setBackgroundDrawable(Drawable background) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        // The internal drag listener is the only one allowed.
        throw new UnsupportedOperationException();
    }
}
