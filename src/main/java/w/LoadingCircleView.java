/*
 * Spins a coloured 90 degree arc around a faint full circle. One lazily built animator sweeps the
 * angle from 0 to 360 each second and redraws on every frame. The started flag records what the
 * caller asked for, so detaching stops the animator while attaching again resumes it.
 */
package w;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

/**
 * The busy indicator: an arc that turns around a faint circle while the view is started.
 */
public class LoadingCircleView extends View {
    private static final long TURN_MILLIS = 1000;
    private static final float ARC_SWEEP = 90f;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private ValueAnimator animator;
    private float angle;
    /**
     * What the caller last asked for, kept across a detach so the spin can resume on reattach.
     */
    private boolean started;

    public LoadingCircleView(final Context context) {
        this(context, null);
    }

    public LoadingCircleView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingCircleView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final float stroke = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(0x33FFFFFF);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(0xFFF4506E);
    }

    /**
     * A 40dp circle, centred, for the given parent.
     */
    public static LoadingCircleView create(final Activity activity, final ViewGroup parent) {
        final LoadingCircleView view = new LoadingCircleView(activity);
        // Only the layout params are set here. Under a FrameLayout they centre the view; under any
        // other parent they carry just the 40 dp size.
        final int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                activity.getResources().getDisplayMetrics());
        if (parent instanceof FrameLayout) {
            view.setLayoutParams(new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        } else {
            view.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        }
        return view;
    }

    /**
     * Starts turning; calling it again while turning does nothing.
     */
    public void start() {
        started = true;
        // The animator is made once and reused, so repeated calls add no extra update listeners.
        if (animator == null) {
            animator = ValueAnimator.ofFloat(0f, 360f);
            animator.setDuration(TURN_MILLIS);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(a -> {
                angle = (Float) a.getAnimatedValue();
                invalidate();
            });
        }
        // Restarting a running animator would jump the arc back to 0 degrees.
        if (!animator.isStarted()) {
            animator.start();
        }
    }

    public void startLoading() {
        start();
    }

    public void startSpinning() {
        start();
    }

    public void stop() {
        started = false;
        if (animator != null) {
            // Cancelling leaves angle at its last value, so the arc stays where it stopped.
            animator.cancel();
        }
    }

    public boolean isStarted() {
        return started;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (started) {
            start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unlike stop, this leaves the started flag as it is.
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // The oval is inset by the full stroke width on each side so the stroke stays inside the
        // view: an 80 px view with a 6 px stroke gives an oval from 6 to 74.
        final float inset = arcPaint.getStrokeWidth();
        final float size = Math.min(getWidth(), getHeight());
        final float left = (getWidth() - size) / 2f + inset;
        final float top = (getHeight() - size) / 2f + inset;
        oval.set(left, top, left + size - 2 * inset, top + size - 2 * inset);
        canvas.drawOval(oval, trackPaint);
        // Subtracting 90 puts angle 0 at twelve o'clock, since canvas angles start at three
        // o'clock and run clockwise.
        canvas.drawArc(oval, angle - 90f, ARC_SWEEP, false, arcPaint);
    }
}
