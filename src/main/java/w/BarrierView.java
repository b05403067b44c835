package w;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A transparent view laid over a screen that stops touches from reaching what is below it. For
 * each touch it asks its listener, telling whether the touch falls on the target view or on one
 * of the pass-through views; the listener's answer is whether the touch is consumed. Without a
 * listener every touch is stopped.
 */
public class BarrierView extends View {
    public interface OnBarrierTouchListener {
        boolean onBarrierTouch(View v, MotionEvent event, boolean touchIntersects);
    }

    private OnBarrierTouchListener listener;
    private final List<View> passThroughViews = new ArrayList<>();
    private View targetView;
    private final Rect rect = new Rect();
    private final int[] location = new int[2];

    public BarrierView(final Context context) {
        super(context);
    }

    public BarrierView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public BarrierView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnBarrierTouchListener(final OnBarrierTouchListener listener) {
        this.listener = listener;
    }

    public void setPassThroughViews(final Iterable<View> views) {
        passThroughViews.clear();
        if (views != null) {
            for (View v : views) {
                passThroughViews.add(v);
            }
        }
    }

    /**
     * The view whose area counts as intersecting, besides the pass-through views.
     */
    public void setTargetView(final View view) {
        this.targetView = view;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        final boolean intersects = intersects(event);
        if (listener != null) {
            return listener.onBarrierTouch(this, event, intersects);
        }
        return true;
    }

    private boolean intersects(final MotionEvent event) {
        final int x = (int) event.getRawX();
        final int y = (int) event.getRawY();
        if (contains(targetView, x, y)) {
            return true;
        }
        for (View v : passThroughViews) {
            if (contains(v, x, y)) {
                return true;
            }
        }
        return false;
    }

    private boolean contains(final View view, final int rawX, final int rawY) {
        if (view == null || !view.isShown()) {
            return false;
        }
        view.getLocationOnScreen(location);
        rect.set(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
        return rect.contains(rawX, rawY);
    }
}
