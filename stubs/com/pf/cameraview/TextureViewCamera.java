// Stand-in for the camera view library's texture view camera.
package com.pf.cameraview;

import android.content.Context;
import android.util.AttributeSet;

public class TextureViewCamera extends BaseCamera {
    public TextureViewCamera(Context context) {
        super(context);
    }

    public TextureViewCamera(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraLiveViewEventsListener(CameraLiveViewEventsListener listener) {
        this.liveViewListener = listener;
    }
}
