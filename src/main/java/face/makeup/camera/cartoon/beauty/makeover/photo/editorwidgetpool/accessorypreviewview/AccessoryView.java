/*
 * Overlay on the photo where the user adjusts accessory placements. A touch-down picks the shown
 * accessory whose frame centre is nearest. Further moves change that accessory's DrawInfo in place
 * through editDrawInfo, which marks it modified. onDraw and every hit test re-read the shown types
 * and placements from AccessoryDrawingCtrl, mapping the stored fractions onto the photo's
 * on-screen rectangle through photoRect. The gesture is handled before the view's touch listener
 * runs, so the listener sees the updated placement.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.accessorypreviewview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.panzoomviewer.ImageViewer;

/**
 * The accessory adjustment overlay on the photo: a frame around each shown accessory
 * (AccessoryDrawingCtrl) that one finger drags and two fingers scale and turn, and a delete button
 * on the frame's corner. Touches are also handed to the view's touch listener, which the panel
 * uses to save the placement when a finger lifts.
 */
public class AccessoryView extends View {
    /**
     * Fraction of the photo's shorter side that a frame spans at scale 1; a 1000x800 photo gives a
     * 200 px frame.
     */
    private static final float BASE_SIZE = 0.25F;

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float buttonRadius;
    private ImageViewer imageViewer;
    private OnDeleteClickListener deleteListener;
    /**
     * The accessory picked on the last touch-down. It is kept until the next down, and release
     * clears it.
     */
    private AccessoryDrawingCtrl active;
    /**
     * True when the touch-down landed on the delete button; moves are then ignored for the whole
     * gesture.
     */
    private boolean pressingDelete;
    /**
     * Previous finger position; drags move by the difference from it.
     */
    private float lastX;
    private float lastY;
    /**
     * Previous two-finger distance and angle. A span of 0 means there is no baseline yet.
     */
    private float lastSpan;
    private float lastAngle;

    public AccessoryView(Context context) {
        this(context, null);
    }

    public AccessoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        this.buttonRadius = 12 * density;
        this.framePaint.setStyle(Paint.Style.STROKE);
        this.framePaint.setStrokeWidth(2 * density);
        this.framePaint.setColor(Color.WHITE);
        this.framePaint.setPathEffect(new DashPathEffect(new float[]{8 * density, 6 * density}, 0));
        this.buttonPaint.setColor(Color.WHITE);
        this.buttonPaint.setStrokeWidth(2 * density);
    }

    public void setImageViewer(ImageViewer imageViewer) {
        this.imageViewer = imageViewer;
    }

    public void setOnDeleteClickListener(OnDeleteClickListener listener) {
        this.deleteListener = listener;
    }

    /**
     * Drops the image viewer and listeners.
     */
    public void release() {
        this.imageViewer = null;
        this.deleteListener = null;
        this.active = null;
        this.setOnTouchListener(null);
    }

    /**
     * Where the photo is on this view (placements are fractions of it): the image the image viewer
     * shows, else the view's content area.
     */
    private RectF photoRect() {
        // Maps the viewer's image bounds through its current pan/zoom matrix, then shifts them by
        // the difference between the two views' window positions, because the viewer and this
        // overlay may not share an origin.
        Bitmap image = this.imageViewer != null ? this.imageViewer.getCurrentImage() : null;
        if (image == null) {
            return new RectF(this.getPaddingLeft(), this.getPaddingTop(),
                    this.getWidth() - this.getPaddingRight(), this.getHeight() - this.getPaddingBottom());
        }
        RectF rect = new RectF(0, 0, image.getWidth(), image.getHeight());
        this.imageViewer.getInfo().viewState.matrix.mapRect(rect);
        int[] viewer = new int[2];
        int[] self = new int[2];
        this.imageViewer.getLocationInWindow(viewer);
        this.getLocationInWindow(self);
        rect.offset(viewer[0] - self[0], viewer[1] - self[1]);
        return rect;
    }

    private RectF frameOf(AccessoryDrawingCtrl.DrawInfo info) {
        RectF photo = this.photoRect();
        float cx = photo.left + info.centerX * photo.width();
        float cy = photo.top + info.centerY * photo.height();
        // Worked example: photo rect 0,0 to 1000x800 with centre 0.5, 0.45 and scale 1 gives cx
        // 500, cy 360 and half 100, so the frame is 400,260 to 600,460.
        float half = Math.min(photo.width(), photo.height()) * BASE_SIZE * info.scale / 2;
        return new RectF(cx - half, cy - half, cx + half, cy + half);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no photo area there is nothing to place frames on.
        if (this.photoRect().isEmpty()) {
            return;
        }
        for (AccessoryDrawingCtrl.AccessoryType type : AccessoryDrawingCtrl.getShownTypes()) {
            AccessoryDrawingCtrl.DrawInfo info = AccessoryDrawingCtrl.getInstance(type).getDrawInfo();
            RectF frame = this.frameOf(info);
            int save = canvas.save();
            // Rotating about the frame centre turns the frame and the button at its top-right
            // corner together.
            canvas.rotate(info.rotation, frame.centerX(), frame.centerY());
            canvas.drawRect(frame, this.framePaint);
            canvas.drawCircle(frame.right, frame.top, this.buttonRadius, this.buttonPaint);
            canvas.restoreToCount(save);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (this.isEnabled() && this.getVisibility() == View.VISIBLE) {
            this.handleGesture(event);
        }
        // Claims the touch stream whenever the view is enabled, even if no child or listener
        // consumed it, so the following move and up events still arrive.
        return super.dispatchTouchEvent(event) || this.isEnabled();
    }

    /**
     * Picks by distance to the frame centre, not by containment, so any touch selects some shown
     * accessory; on a tie the first in shown order wins.
     */
    private AccessoryDrawingCtrl hit(float x, float y) {
        AccessoryDrawingCtrl nearest = null;
        double best = Double.MAX_VALUE;
        for (AccessoryDrawingCtrl.AccessoryType type : AccessoryDrawingCtrl.getShownTypes()) {
            AccessoryDrawingCtrl ctrl = AccessoryDrawingCtrl.getInstance(type);
            RectF frame = this.frameOf(ctrl.getDrawInfo());
            double distance = Math.hypot(x - frame.centerX(), y - frame.centerY());
            if (distance < best) {
                best = distance;
                nearest = ctrl;
            }
        }
        return nearest;
    }

    private boolean onDeleteButton(AccessoryDrawingCtrl ctrl, float x, float y) {
        AccessoryDrawingCtrl.DrawInfo info = ctrl.getDrawInfo();
        RectF frame = this.frameOf(info);
        double angle = Math.toRadians(info.rotation);
        float dx = frame.right - frame.centerX();
        float dy = frame.top - frame.centerY();
        // Turns the corner offset by the frame's rotation, as canvas.rotate does on screen. At 90°
        // the offset (100, -100) becomes (100, 100), the corner drawn bottom-right.
        float bx = frame.centerX() + (float) (dx * Math.cos(angle) - dy * Math.sin(angle));
        float by = frame.centerY() + (float) (dx * Math.sin(angle) + dy * Math.cos(angle));
        // The hit radius is 1.5 times the drawn button radius, making the button easier to hit.
        return Math.hypot(x - bx, y - by) <= this.buttonRadius * 1.5F;
    }

    private void handleGesture(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.active = this.hit(event.getX(), event.getY());
                this.pressingDelete = this.active != null && this.onDeleteButton(this.active, event.getX(), event.getY());
                if (this.active != null) {
                    this.active.setTracking(true);
                }
                this.lastX = event.getX();
                this.lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() >= 2) {
                    // Sets the baseline when the second finger lands, so the first two-finger move
                    // scales and turns by the change from there.
                    this.lastSpan = span(event);
                    this.lastAngle = angle(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                RectF photo = this.photoRect();
                if (this.active == null || this.pressingDelete || photo.isEmpty()) {
                    break;
                }
                AccessoryDrawingCtrl.DrawInfo info = this.active.editDrawInfo();
                if (event.getPointerCount() >= 2) {
                    float span = span(event);
                    float angle = angle(event);
                    if (this.lastSpan > 0) {
                        // Scales by the ratio of finger spans and keeps the result between 0.2 and
                        // 5; a span growing from 200 to 300 px turns scale 1 into 1.5.
                        info.scale = Math.max(0.2F, Math.min(5.0F, info.scale * span / this.lastSpan));
                    }
                    info.rotation += angle - this.lastAngle;
                    this.lastSpan = span;
                    this.lastAngle = angle;
                } else {
                    // Pixel drag becomes a fraction of the photo: 50 px on a 1000 px wide photo
                    // adds 0.05. Clamping keeps the centre on the photo.
                    info.centerX = clamp01(info.centerX + (event.getX() - this.lastX) / photo.width());
                    info.centerY = clamp01(info.centerY + (event.getY() - this.lastY) / photo.height());
                    this.lastX = event.getX();
                    this.lastY = event.getY();
                }
                this.invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                // Takes the position of the finger that stays, so a drag that continues with it
                // does not jump. The cleared span makes the next two-finger move only set a new
                // baseline.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                this.lastX = event.getX(remaining);
                this.lastY = event.getY(remaining);
                this.lastSpan = 0;
                break;
            }
            case MotionEvent.ACTION_UP:
                if (this.active != null) {
                    this.active.setTracking(false);
                }
                // Delete fires only on the lift of a gesture that began on the button, and only if
                // the listener does not block it.
                if (this.pressingDelete && this.deleteListener != null && !this.deleteListener.isDeleteBlocked()) {
                    this.deleteListener.onDelete();
                }
                this.pressingDelete = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (this.active != null) {
                    this.active.setTracking(false);
                }
                this.pressingDelete = false;
                break;
            default:
                break;
        }
    }

    private static float clamp01(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    private static float span(MotionEvent event) {
        return (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
    }

    private static float angle(MotionEvent event) {
        // The angle is measured in screen coordinates, where y points down, so a growing angle
        // turns clockwise, the same direction as canvas.rotate.
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }

    /**
     * The delete button on an accessory's frame.
     */
    public interface OnDeleteClickListener {
        /**
         * Checked when the finger lifts; returning true skips onDelete.
         */
        boolean isDeleteBlocked();

        void onDelete();
    }

    /**
     * The panel's touch listener, told of every touch after the view moved the accessory.
     */
    public interface TouchListener extends View.OnTouchListener {
    }
}
