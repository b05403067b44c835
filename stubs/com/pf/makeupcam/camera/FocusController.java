// Stand-in for the camera library's tap-to-focus controller; keeps the camera it works on.
package com.pf.makeupcam.camera;

import android.hardware.Camera;

public class FocusController {
    private final CameraSoundPlayer soundPlayer;
    private final FocusAreaView focusAreaView;
    private Camera camera;
    private boolean facingBack;

    public FocusController(CameraSoundPlayer soundPlayer, FocusAreaView focusAreaView) {
        this.soundPlayer = soundPlayer;
        this.focusAreaView = focusAreaView;
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    public void setFacingBack(boolean facingBack) {
        this.facingBack = facingBack;
    }
}
