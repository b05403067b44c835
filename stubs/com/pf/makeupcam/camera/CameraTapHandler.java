// Stand-in for the camera library's handler of taps on the camera preview.
package com.pf.makeupcam.camera;

import android.view.MotionEvent;
import android.view.View;

public interface CameraTapHandler {
    boolean onSingleTap(View view, MotionEvent event);

    void onLongPress(View view, MotionEvent event);
}
