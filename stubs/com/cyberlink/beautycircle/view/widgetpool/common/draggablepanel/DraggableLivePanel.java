// Stand-in for the community module's floating live panel: a frame that can be moved, scaled and animated back into place.
package com.cyberlink.beautycircle.view.widgetpool.common.draggablepanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class DraggableLivePanel extends FrameLayout {
    /** Told when the panel's move-back animation ends. */
    public interface AnimationCompleteCallback {
        void onAnimationComplete();
    }

    private static final float FLOATING_SCALE = 0.3f;
    private GestureDetector gestureDetector;
    private AnimationCompleteCallback animationCompleteCallback;

    public DraggableLivePanel(Context context) {
        super(context);
    }

    public DraggableLivePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGestureDetector(GestureDetector detector) {
        gestureDetector = detector;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector != null && gestureDetector.onTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /** The share of the width the floating window takes. */
    public float getXScaleRatio() {
        return FLOATING_SCALE;
    }

    /** The share of the height the floating window takes. */
    public float getYScaleRatio() {
        return FLOATING_SCALE;
    }

    /** Moves the panel to the given position in its parent. */
    public void moveTo(int x, int y) {
        setX(x);
        setY(y);
    }

    public void setAnimationCompleteCallback(AnimationCompleteCallback callback) {
        animationCompleteCallback = callback;
    }

    /** Animates the panel back to its place, then tells the callback. */
    public void playAnimation() {
        animate().x(0).y(0).setDuration(300).withEndAction(() -> {
            if (animationCompleteCallback != null) {
                animationCompleteCallback.onAnimationComplete();
            }
        }).start();
    }
}
