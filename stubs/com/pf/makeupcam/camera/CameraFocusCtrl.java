// Stand-in for the camera library's focus controller of the live camera.
package com.pf.makeupcam.camera;

public class CameraFocusCtrl extends FocusController {
    private final FrameHelper frameHelper;

    public CameraFocusCtrl(FrameHelper frameHelper, FocusAreaView focusAreaView) {
        super(null, focusAreaView);
        this.frameHelper = frameHelper;
    }
}
