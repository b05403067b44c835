// Stand-in for the community module's camera area of the brand wall: a frame whose touches are measured against a reference view.
package com.cyberlink.beautycircle.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class LauncherCameraView extends FrameLayout {
    private View touchReferenceView;
    private View referenceView;
    private View draggableLayout;
    private View headerView;

    public LauncherCameraView(Context context) {
        super(context);
    }

    public LauncherCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Binds the full-screen reference area, the draggable panel and the header above the camera. */
    public void bindViews(View reference, View draggableLayout, View header) {
        this.referenceView = reference;
        this.draggableLayout = draggableLayout;
        this.headerView = header;
        touchReferenceView = reference;
    }

    /** The view whose bounds decide which touches reach the camera. */
    public void setTouchReferenceView(View view) {
        touchReferenceView = view;
    }
}
