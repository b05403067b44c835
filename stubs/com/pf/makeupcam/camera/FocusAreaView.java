// Stand-in for the camera library's focus area view (shows where the camera focuses).
package com.pf.makeupcam.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class FocusAreaView extends View {
    private boolean running;

    public FocusAreaView(Context context) {
        super(context);
    }

    public FocusAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }
}
