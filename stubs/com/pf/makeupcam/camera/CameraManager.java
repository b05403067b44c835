// Stand-in for the camera library's camera manager (focus, timer and display turn of the open camera).
package com.pf.makeupcam.camera;

import android.graphics.PointF;
import android.hardware.Camera;

public class CameraManager {
    /** Is told about focusing. */
    public interface FocusListener {
        void onFocusStart();

        void onFocusAt(PointF point);

        void onFocusEnd();

        void onFocusCancel();
    }

    private final CameraActivityHost host;
    private final FocusAreaView focusAreaView;
    private FocusListener focusListener;
    private Camera camera;
    private boolean facingBack;
    private boolean timerEnabled;
    private int displayOrientation;

    public CameraManager(CameraActivityHost host, FocusAreaView focusAreaView) {
        this.host = host;
        this.focusAreaView = focusAreaView;
    }

    public void setFocusListener(FocusListener focusListener) {
        this.focusListener = focusListener;
    }

    public void setTimerEnabled(boolean timerEnabled) {
        this.timerEnabled = timerEnabled;
    }

    public void setDisplayOrientation(int displayOrientation) {
        this.displayOrientation = displayOrientation;
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    public void setFacingBack(boolean facingBack) {
        this.facingBack = facingBack;
    }
}
