/*
 * frame() builds the wig frame as a square centred in the padded content area, with a side of 0.7
 * × the smaller content dimension × scale, shifted by the offsets. onDraw rotates the canvas about
 * the frame's centre, and deleteButtonCenter turns the frame's top-right corner by the same angle,
 * so the drawn button and its hit test line up. dispatchTouchEvent runs handleGesture before
 * super, so the touch listener already sees the updated placement. getWarpData hands out copies,
 * and release clears the panel's references.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.wigpreviewview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.panzoomviewer.ImageViewer;

/**
 * The wig adjustment overlay on the photo: a frame around the wig that one finger drags and two
 * fingers scale and rotate, with a delete button on its top-right corner. The wig's placement is
 * kept as WarpData (offset in view pixels, scale and rotation in degrees). Touches are also handed
 * to the view's touch listener, which the panel uses to apply the new placement when a finger
 * lifts.
 */
public class WigView extends View {
    /**
     * Pinch limits for warp.scale: with the 0.35 half-size factor, the frame side ranges from 0.21
     * to 2.1 times the smaller content dimension.
     */
    private static final float MIN_SCALE = 0.3F;
    private static final float MAX_SCALE = 3.0F;

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 12dp in pixels; the hit area on press is 1.5 times this.
     */
    private final float buttonRadius;
    /**
     * Changed in place by the gestures; only copies leave through getWarpData.
     */
    private final WarpData warp = new WarpData();
    private ImageViewer imageViewer;
    private OnDeleteClickListener deleteListener;
    private float lastX;
    private float lastY;
    /**
     * A value of 0 means no pinch baseline, so scaling waits for the next valid span.
     */
    private float lastSpan;
    private float lastAngle;
    /**
     * Set on ACTION_DOWN when the touch lands on the delete button; moves are then ignored, and
     * the lift fires the delete.
     */
    private boolean pressingDelete;

    public WigView(Context context) {
        this(context, null);
    }

    public WigView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        this.buttonRadius = 12 * density;
        this.framePaint.setStyle(Paint.Style.STROKE);
        this.framePaint.setStrokeWidth(2 * density);
        this.framePaint.setColor(Color.WHITE);
        // Dashed frame: 8dp dashes with 6dp gaps.
        this.framePaint.setPathEffect(new android.graphics.DashPathEffect(new float[]{8 * density, 6 * density}, 0));
        this.buttonPaint.setColor(Color.WHITE);
        this.buttonPaint.setStrokeWidth(2 * density);
    }

    public void setImageViewer(ImageViewer imageViewer) {
        this.imageViewer = imageViewer;
    }

    public ImageViewer getImageViewer() {
        return this.imageViewer;
    }

    public void setOnDeleteClickListener(OnDeleteClickListener listener) {
        this.deleteListener = listener;
    }

    /**
     * The current placement (a copy).
     */
    public WarpData getWarpData() {
        return new WarpData(this.warp);
    }

    /**
     * Puts the wig back to where the engine placed it.
     */
    public void resetWarp() {
        // Resets in place, so no outside copy is affected, then redraws.
        this.warp.reset();
        this.invalidate();
    }

    /**
     * Drops the image viewer and listeners, so the view keeps nothing of the panel.
     */
    public void release() {
        this.imageViewer = null;
        this.deleteListener = null;
        // Also detaches the panel's touch listener.
        this.setOnTouchListener(null);
    }

    private RectF frame() {
        float w = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
        float h = this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();
        float cx = this.getPaddingLeft() + w / 2 + this.warp.offsetX;
        float cy = this.getPaddingTop() + h / 2 + this.warp.offsetY;
        // Example: content 1000×800 at scale 1 gives half = 800 × 0.35 = 280, a 560px square
        // centred at (500 + offsetX, 400 + offsetY) after padding.
        float half = Math.min(w, h) * 0.35F * this.warp.scale;
        return new RectF(cx - half, cy - half, cx + half, cy + half);
    }

    private float[] deleteButtonCenter() {
        RectF frame = this.frame();
        float[] point = {frame.right, frame.top};
        Matrix rotation = new Matrix();
        // Rotates about the frame centre by warp.rotation, matching canvas.rotate in onDraw, so
        // touches on the button land where it is drawn.
        rotation.setRotate(this.warp.rotation, frame.centerX(), frame.centerY());
        rotation.mapPoints(point);
        return point;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing to draw before layout.
        if (this.getWidth() == 0 || this.getHeight() == 0) {
            return;
        }
        RectF frame = this.frame();
        // Only the frame is drawn rotated; after restore the button is drawn upright at the
        // already-rotated corner point.
        int save = canvas.save();
        canvas.rotate(this.warp.rotation, frame.centerX(), frame.centerY());
        canvas.drawRect(frame, this.framePaint);
        canvas.restoreToCount(save);
        if (this.deleteListener != null && this.deleteListener.isDeleteEnabled()) {
            float[] button = this.deleteButtonCenter();
            canvas.drawCircle(button[0], button[1], this.buttonRadius, this.buttonPaint);
            // Copies buttonPaint to keep its stroke width, then draws the cross in black.
            Paint cross = new Paint(this.buttonPaint);
            cross.setColor(Color.BLACK);
            float arm = this.buttonRadius / 2;
            canvas.drawLine(button[0] - arm, button[1] - arm, button[0] + arm, button[1] + arm, cross);
            canvas.drawLine(button[0] - arm, button[1] + arm, button[0] + arm, button[1] - arm, cross);
        }
    }

    /**
     * Moves, scales or rotates the wig (or presses delete) before the touch listener sees the
     * event.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (this.isEnabled()) {
            this.handleGesture(event);
        }
        // While enabled this returns true even if the listener does not consume the touch, so the
        // view keeps getting the rest of the gesture.
        return super.dispatchTouchEvent(event) || this.isEnabled();
    }

    private void handleGesture(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float[] button = this.deleteButtonCenter();
                this.pressingDelete = this.deleteListener != null && this.deleteListener.isDeleteEnabled()
                        && Math.hypot(event.getX() - button[0], event.getY() - button[1]) <= this.buttonRadius * 1.5F;
                this.lastX = event.getX();
                this.lastY = event.getY();
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() >= 2) {
                    // The baseline is taken when the second finger lands, so the first two-finger
                    // move does not jump.
                    this.lastSpan = span(event);
                    this.lastAngle = angle(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.pressingDelete) {
                    break;
                }
                // Only the first two pointers are used for the pinch, even if more fingers are
                // down.
                if (event.getPointerCount() >= 2) {
                    float span = span(event);
                    float angle = angle(event);
                    if (this.lastSpan > 0) {
                        // Scales by the change in span. Example: scale 1 with a span going from
                        // 200 to 240 gives 1.2, clamped to MIN_SCALE..MAX_SCALE.
                        this.warp.scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, this.warp.scale * span / this.lastSpan));
                    }
                    // Rotation builds up in degrees and is never normalised.
                    this.warp.rotation += angle - this.lastAngle;
                    this.lastSpan = span;
                    this.lastAngle = angle;
                } else {
                    // A one-finger drag moves the wig by the finger's delta since the last event.
                    this.warp.offsetX += event.getX() - this.lastX;
                    this.warp.offsetY += event.getY() - this.lastY;
                    this.lastX = event.getX();
                    this.lastY = event.getY();
                }
                this.invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                // The drag re-anchors on a finger that stays down, and lastSpan = 0 stops scaling
                // until a new pinch baseline exists.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                this.lastX = event.getX(remaining);
                this.lastY = event.getY(remaining);
                this.lastSpan = 0;
                break;
            }
            case MotionEvent.ACTION_UP:
                // Delete fires on lift no matter where the finger ended.
                if (this.pressingDelete && this.deleteListener != null) {
                    this.pressingDelete = false;
                    this.deleteListener.onDeleteClick();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture drops the press without firing delete.
                this.pressingDelete = false;
                break;
            default:
                break;
        }
    }

    private static float span(MotionEvent event) {
        // Distance between pointer 0 and pointer 1.
        return (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
    }

    private static float angle(MotionEvent event) {
        // Direction from pointer 0 to pointer 1 in degrees, in the range -180 to 180.
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }

    /**
     * The wig's placement relative to where the engine put it.
     */
    public static final class WarpData {
        /**
         * Offsets are view pixels from the centred position.
         */
        public float offsetX;
        public float offsetY;
        public float scale = 1.0F;
        public float rotation;

        public WarpData() {
        }

        public WarpData(WarpData other) {
            this.offsetX = other.offsetX;
            this.offsetY = other.offsetY;
            this.scale = other.scale;
            this.rotation = other.rotation;
        }

        public void reset() {
            this.offsetX = 0;
            this.offsetY = 0;
            this.scale = 1.0F;
            this.rotation = 0;
        }

        /**
         * True only when every field equals its default, meaning the user has not moved the wig.
         */
        public boolean isIdentity() {
            return this.offsetX == 0 && this.offsetY == 0 && this.scale == 1.0F && this.rotation == 0;
        }
    }

    /**
     * The delete button: shown while deleting is enabled, and reports a tap.
     */
    public interface OnDeleteClickListener {
        /**
         * Called on lift after a press that started on the button.
         */
        void onDeleteClick();

        /**
         * Decides whether the button is drawn and whether presses on it count.
         */
        boolean isDeleteEnabled();
    }

    /**
     * The panel's touch listener, told of every touch after the view moved the wig.
     */
    public interface OnWigTouchListener extends View.OnTouchListener {
    }
}
