package w;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that can be told to take every touch, so that its children get none (while
 * the camera is busy, for example).
 */
public class InterceptableRelativeLayout extends RelativeLayout {
    private boolean intercepted;

    public InterceptableRelativeLayout(final Context context) {
        super(context);
    }

    public InterceptableRelativeLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptableRelativeLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setIntercepted(final boolean intercepted) {
        this.intercepted = intercepted;
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        return intercepted || super.onInterceptTouchEvent(ev);
    }

    /**
     * While intercepting, the touches stop here.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        return intercepted || super.onTouchEvent(event);
    }
}
