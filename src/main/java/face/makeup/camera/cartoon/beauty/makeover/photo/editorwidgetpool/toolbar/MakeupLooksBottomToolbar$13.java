package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.lookspanel.LooksImageAdapter;

/**
 * Tells a tap from a long press on a look tile by elapsed time. Lifting within 250 ms is a tap;
 * staying down that long runs the long-press action.
 */
class MakeupLooksBottomToolbar$13 implements LooksImageAdapter.LookTouchListener {
    final MakeupLooksBottomToolbar toolbar;
    private final Runnable longPressRunnable = new MakeupLooksBottomToolbar$13$1(this);
    private long longPressDelay = 250L;
    private long downTimeMillis;
    MotionEvent lastEvent;
    int position = -1;

    MakeupLooksBottomToolbar$13(MakeupLooksBottomToolbar toolbar) {
        this.toolbar = toolbar;
    }

    @Override
    public boolean onTouch(final View view, MotionEvent event, final int position) {
        // The latest event and position are kept because the long-press runnable replays this
        // event's coordinates.
        lastEvent = event;
        this.position = position;
        if (event.getAction() == 0) {
            downTimeMillis = System.currentTimeMillis();
            view.postDelayed(longPressRunnable, longPressDelay);
        } else if (event.getAction() == 1) {
            // If the finger lifts after the delay, the long press has already run and no tap is
            // reported. A lift outside the view plus the touch slop reports no tap either.
            if (System.currentTimeMillis() - downTimeMillis < longPressDelay) {
                view.removeCallbacks(longPressRunnable);
                if (isWithinBounds(view, event.getX(), event.getY(),
                        (float) ViewConfiguration.get(view.getContext()).getScaledTouchSlop())) {
                    MakeupLooksBottomToolbar.access$3200(toolbar, view, position);
                }
            }
        } else if (event.getAction() == 3 || !isWithinBounds(view, event.getX(), event.getY(),
                (float) ViewConfiguration.get(view.getContext()).getScaledTouchSlop())) {
            // A cancel, or any other action such as a move once it leaves the view plus the touch
            // slop, cancels the long press.
            view.removeCallbacks(longPressRunnable);
        }
        // Returns false so the event still reaches the normal touch handling.
        return false;
    }

    private boolean isWithinBounds(View v, float x, float y, float slop) {
        // Coordinates are view-local, and the bounds are widened by slop on every side. For
        // example, with a width of 100 and a slop of 8, x is accepted from -8 up to but not
        // including 108.
        return x >= -slop && y >= -slop && x < (float) (v.getRight() - v.getLeft()) + slop && y < (float) (v.getBottom() - v.getTop()) + slop;
    }
}
