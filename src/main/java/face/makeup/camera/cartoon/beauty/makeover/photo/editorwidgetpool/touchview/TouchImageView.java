/*
 * Two matrices drive the display: baseMatrix fits the drawable inside the view, and userMatrix
 * holds the user's zoom and pan on top of it. applyMatrix combines them, pulls the result back so
 * no gap shows at the edges, and sets it as the image matrix. fitImage rebuilds the fit and resets
 * the zoom whenever the drawable or the view size changes. Touches go through dispatchTouch, where
 * the scale detector feeds zoomBy and single-finger moves pan while zoomed.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.touchview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view that fits its image and lets the user zoom it with two fingers (1x to 4x) and pan
 * it while zoomed. Another view's touches can be replayed on it (dispatchTouch), so two images
 * zoom and pan together.
 */
public class TouchImageView extends ImageView {
    /**
     * Upper bound used by zoomBy; the lower bound is 1, the fitted size.
     */
    private static final float MAX_SCALE = 4.0F;

    /**
     * Maps the image's intrinsic bounds into the view, centred and keeping its aspect ratio; stays
     * identity until the view and drawable both have a size.
     */
    private final Matrix baseMatrix = new Matrix();
    /**
     * Works in view coordinates after baseMatrix; it is cleared whenever the zoom returns to 1.
     */
    private final Matrix userMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    /**
     * Total zoom over the fitted size, kept between 1 and MAX_SCALE so the clamp in zoomBy never
     * has to read it back out of userMatrix.
     */
    private float scale = 1.0F;
    private float lastX;
    private float lastY;
    /**
     * Id of the pointer whose movement pans the image; -1 outside a gesture.
     */
    private int activePointer = -1;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without the MATRIX scale type, setImageMatrix would have no effect on drawing.
        this.setScaleType(ScaleType.MATRIX);
        this.scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // getScaleFactor is relative to the previous onScale call, so zoomBy multiplies it
                // into the running scale.
                TouchImageView.this.zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                // Returning true makes the detector measure its next factor from the current span.
                return true;
            }
        });
    }

    public boolean isZoomed() {
        return this.scale > 1.0F;
    }

    public float getCurrentZoom() {
        return this.scale;
    }

    public void resetZoom() {
        this.scale = 1.0F;
        this.userMatrix.reset();
        this.applyMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Null while the ImageView constructor sets the layout's image, before the fields exist.
        if (this.baseMatrix != null) {
            this.fitImage();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always consuming keeps the rest of the gesture coming to this view.
        this.dispatchTouch(event, true);
        return true;
    }

    /**
     * Zooms and pans by this touch event. With notifyParent, the parent is asked not to take the
     * gesture while the image is zoomed.
     */
    public void dispatchTouch(MotionEvent event, boolean notifyParent) {
        // The detector sees every event first, so isInProgress is already up to date for the MOVE
        // check below.
        this.scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.activePointer = event.getPointerId(0);
                this.lastX = event.getX();
                this.lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE: {
                // findPointerIndex gives -1 when the event has no pointer with that id, for
                // example in a replayed event, so the first pointer is used instead.
                int index = event.findPointerIndex(this.activePointer);
                if (index < 0) {
                    index = 0;
                }
                float x = event.getX(index);
                float y = event.getY(index);
                // Panning happens only when zoomed and not pinching, but lastX and lastY are
                // updated anyway, so the image does not jump when a pinch ends.
                if (!this.scaleDetector.isInProgress() && this.isZoomed()) {
                    this.userMatrix.postTranslate(x - this.lastX, y - this.lastY);
                    this.applyMatrix();
                }
                this.lastX = x;
                this.lastY = y;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                int index = event.getActionIndex();
                // When the panning finger lifts, the other finger takes over. With fingers at
                // indexes 0 and 1, lifting index 0 makes the pointer at index 1 active, and its
                // position becomes the new anchor.
                if (event.getPointerId(index) == this.activePointer) {
                    int other = index == 0 ? 1 : 0;
                    this.activePointer = event.getPointerId(other);
                    this.lastX = event.getX(other);
                    this.lastY = event.getY(other);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                this.activePointer = -1;
                break;
            default:
                break;
        }
        if (notifyParent && this.getParent() != null) {
            // While the image is zoomed, the parent is kept from taking over drags so they pan the
            // image; at 1x the parent may take them.
            this.getParent().requestDisallowInterceptTouchEvent(this.isZoomed());
        }
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // Example: scale 3.5 and factor 1.5 give target min(4, 5.25) = 4 and applied 4 / 3.5 ≈
        // 1.143, so the total zoom lands exactly on 4.
        float target = Math.max(1.0F, Math.min(MAX_SCALE, this.scale * factor));
        float applied = target / this.scale;
        this.scale = target;
        this.userMatrix.postScale(applied, applied, focusX, focusY);
        if (this.scale == 1.0F) {
            // Back at 1x, any leftover pan is dropped so the image returns exactly to its fitted
            // place.
            this.userMatrix.reset();
        }
        this.applyMatrix();
    }

    private void fitImage() {
        Drawable drawable = this.getDrawable();
        this.baseMatrix.reset();
        // With no drawable, a view not yet laid out, or a drawable without an intrinsic size,
        // baseMatrix stays identity.
        if (drawable != null && this.getWidth() > 0 && this.getHeight() > 0 && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            RectF src = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            RectF dst = new RectF(0, 0, this.getWidth(), this.getHeight());
            this.baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        }
        // Every refit also resets the zoom, so a new image or view size always starts at 1x.
        this.resetZoom();
    }

    /**
     * Keeps the zoomed image covering the view (no panning past its edges), then shows it.
     */
    private void applyMatrix() {
        Matrix matrix = new Matrix(this.baseMatrix);
        // userMatrix is applied after the fit, so its pan and zoom focus are in view pixels.
        matrix.postConcat(this.userMatrix);
        Drawable drawable = this.getDrawable();
        if (drawable != null) {
            RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            matrix.mapRect(bounds);
            float dx = 0;
            float dy = 0;
            // An image narrower than the view is centred; a wider one is only shifted so no gap
            // shows. Example: view 1000 wide, bounds left 50 and right 1800 give dx = -50.
            if (bounds.width() <= this.getWidth()) {
                dx = (this.getWidth() - bounds.width()) / 2 - bounds.left;
            } else if (bounds.left > 0) {
                dx = -bounds.left;
            } else if (bounds.right < this.getWidth()) {
                dx = this.getWidth() - bounds.right;
            }
            if (bounds.height() <= this.getHeight()) {
                dy = (this.getHeight() - bounds.height()) / 2 - bounds.top;
            } else if (bounds.top > 0) {
                dy = -bounds.top;
            } else if (bounds.bottom < this.getHeight()) {
                dy = this.getHeight() - bounds.bottom;
            }
            if (dx != 0 || dy != 0) {
                // The shift is also stored in userMatrix, so the next pan or zoom starts from the
                // pulled-back position.
                this.userMatrix.postTranslate(dx, dy);
                matrix.postTranslate(dx, dy);
            }
        }
        this.setImageMatrix(matrix);
    }
}
