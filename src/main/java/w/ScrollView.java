package w;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ScrollView that reports its scrolling to a listener and tells whether a child view is on
 * screen.
 */
public class ScrollView extends android.widget.ScrollView {
    public interface OnScrollChangedListener {
        void onScrollChanged(ScrollView scrollView, int l, int t, int oldl, int oldt);
    }

    private OnScrollChangedListener scrollListener;
    private final Rect visible = new Rect();

    public ScrollView(final Context context) {
        super(context);
    }

    public ScrollView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollViewListener(final OnScrollChangedListener listener) {
        this.scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    /**
     * Whether some of the view is inside this scroll view's visible area.
     */
    public boolean isPartiallyVisible(final View view) {
        if (view == null || !view.isShown()) {
            return false;
        }
        getHitRect(visible);
        return view.getLocalVisibleRect(visible);
    }

    /**
     * Whether all of the view is inside this scroll view's visible area.
     */
    public boolean isFullyVisible(final View view) {
        if (!isPartiallyVisible(view)) {
            return false;
        }
        return visible.height() >= view.getHeight() && visible.width() >= view.getWidth();
    }
}
