/*
 * Draws a pad bitmap as a bubble where the user first touches the view. showBubble centres the
 * bitmap on the touch point, plays a grow-then-settle scale animation through the shared update
 * listener, vibrates and notifies the listener. Two delayed runnables on one handler end the
 * bubble: after 1500 ms it stops being drawn, and after 3500 ms vibration and animation are
 * cancelled and onBubbleHidden is sent. Each new touch reposts both runnables, so the timers
 * restart from the latest tap.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.foundation;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.BounceInterpolator;

import com.pf.common.utility.BitmapDrawableUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

public class FoundationBubbleView extends View {
    /**
     * Optional callback; it is null-checked before each notification.
     */
    BubbleListener listener;
    private Vibrator vibrator;
    /**
     * Vibrator pattern in milliseconds: wait 0, vibrate 100, pause 200, vibrate 100. It plays once
     * because showBubble passes repeat -1.
     */
    private static final long[] VIBRATION_PATTERN = {0, 100, 200, 100};
    private Bitmap bubbleBitmap;
    /**
     * Unscaled bubble bounds at the touch point; the animation scales bubbleRect around this
     * rect's centre.
     */
    private final RectF anchorRect = new RectF();
    private final RectF bubbleRect = new RectF();
    private boolean bubbleVisible;
    /**
     * Scale factors applied to the bitmap size. With a null interpolator, the expand runs linearly
     * through 1.5, 1, 1.2 and 0.8, then the bounce shrink brings the scale back to 1.
     */
    private final ValueAnimator expandAnimator = ValueAnimator.ofFloat(1.5f, 1f, 1.2f, 0.8f).setDuration(300);
    private final ValueAnimator shrinkAnimator = ValueAnimator.ofFloat(0.8f, 1f).setDuration(200);
    private final AnimatorSet animatorSet = new AnimatorSet();
    final Handler handler = new Handler();
    /**
     * Stops vibration and animation and notifies the listener, but leaves bubbleVisible unchanged.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            vibrator.cancel();
            animatorSet.cancel();
            if (listener != null) {
                listener.onBubbleHidden();
            }
            invalidate();
        }
    };
    /**
     * Only hides the drawing; the listener is not told until hideRunnable runs.
     */
    private final Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            bubbleVisible = false;
            invalidate();
        }
    };

    private final ValueAnimator.AnimatorUpdateListener animatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float fractionAnimatedValue = (Float) animation.getAnimatedValue();
            // Keeps the bubble centred on the anchor. Example: for a bitmap 100 px wide, the value
            // 1.5 gives delta -0.5 and dx -25, so left is anchor.left - 25 and width is 150,
            // growing 25 px on each side; the value 0.8 gives dx 10 and width 80.
            float delta = 1 - fractionAnimatedValue;
            final float dx = delta * bubbleBitmap.getWidth() / 2;
            final float dy = delta * bubbleBitmap.getHeight() / 2;

            bubbleRect.left = anchorRect.left + dx;
            bubbleRect.top = anchorRect.top + dy;
            bubbleRect.right = bubbleRect.left + bubbleBitmap.getWidth() * fractionAnimatedValue;
            bubbleRect.bottom = bubbleRect.top + bubbleBitmap.getHeight() * fractionAnimatedValue;
            invalidate();
        }
    };

    public FoundationBubbleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FoundationBubbleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // In the layout editor preview, the vibrator, bitmap and animator setup are skipped.
        if (isInEditMode()) {
            return;
        }

        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        bubbleBitmap = BitmapDrawableUtils.decodeBitmap(getResources(), R.drawable.pad);

        expandAnimator.addUpdateListener(animatorUpdateListener);
        expandAnimator.setInterpolator(null);

        shrinkAnimator.addUpdateListener(animatorUpdateListener);
        shrinkAnimator.setInterpolator(new BounceInterpolator());

        animatorSet.playSequentially(expandAnimator, shrinkAnimator);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes only the down event to start the bubble; returning true keeps the rest of the
        // gesture coming to this view, where super handles it.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            showBubble(event);
            return true;
        }

        return super.onTouchEvent(event);
    }

    private void showBubble(MotionEvent event) {
        bubbleRect.left = event.getX() - bubbleBitmap.getWidth() / 2f;
        bubbleRect.top = event.getY()  - bubbleBitmap.getHeight() / 2f;
        bubbleRect.right = bubbleRect.left + bubbleBitmap.getWidth();
        bubbleRect.bottom = bubbleRect.top + bubbleBitmap.getHeight();

        anchorRect.set(bubbleRect);

        bubbleVisible = true;

        // Cancelling first makes a repeated tap restart the animation from its first value.
        animatorSet.cancel();
        animatorSet.start();

        vibrator.vibrate(VIBRATION_PATTERN, -1);

        if (listener != null) {
            listener.onBubbleShown();
        }

        handler.removeCallbacks(resetRunnable);
        handler.postDelayed(resetRunnable, 1500);

        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, 3500);
    }

    void hideBubble() {
        hideRunnable.run();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (bubbleVisible) {
            canvas.drawBitmap(bubbleBitmap, null, bubbleRect, null);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops vibration and animation and sends onBubbleHidden when the view leaves the window.
        hideBubble();
        super.onDetachedFromWindow();
    }
}
