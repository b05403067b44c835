// Stand-in for the community module's draggable picture-in-picture frame: a frame that can be maximized or shrunk to its top view.
package com.cyberlink.beautycircle.view.widgetpool.common.draggablepanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class DraggableView extends FrameLayout {
    private boolean topViewResize;
    private int topViewHeight = ViewGroup.LayoutParams.MATCH_PARENT;
    private int topViewMarginBottom;
    private boolean maximized = true;

    public DraggableView(Context context) {
        super(context);
    }

    public DraggableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTopViewResize(boolean resize) {
        topViewResize = resize;
    }

    public void setTopViewHeight(int height) {
        topViewHeight = height;
    }

    public void setTopViewMarginBottom(int margin) {
        topViewMarginBottom = margin;
    }

    /** Fills the parent. */
    public void maximize() {
        maximized = true;
        apply(ViewGroup.LayoutParams.MATCH_PARENT, 0);
    }

    /** Shrinks to the top view's height (when resizing is on) above its bottom margin. */
    public void minimize() {
        maximized = false;
        apply(topViewResize ? topViewHeight : ViewGroup.LayoutParams.WRAP_CONTENT, topViewMarginBottom);
    }

    private void apply(int height, int marginBottom) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp == null) {
            return;
        }
        lp.height = height;
        if (lp instanceof MarginLayoutParams) {
            ((MarginLayoutParams) lp).bottomMargin = marginBottom;
        }
        setLayoutParams(lp);
    }
}
