// Stand-in for the camera library's preview frame helper.
package com.pf.makeupcam.camera;

import android.content.Context;

public class FrameHelper {
    private Context context;

    public FrameHelper(Context context) {
        this.context = context;
    }

    public void release() {
        context = null;
    }
}
