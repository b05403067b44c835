// Stand-in for the community module's draggable frame of a live stream.
package com.cyberlink.beautycircle.view.widgetpool.common.draggablepanel;

import android.content.Context;
import android.util.AttributeSet;

public class DraggableLiveView extends DraggableView {
    public DraggableLiveView(Context context) {
        super(context);
    }

    public DraggableLiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Lays the frame out again after the live page changed its UI mode. */
    public void onUiModeChanged() {
        requestLayout();
    }
}
