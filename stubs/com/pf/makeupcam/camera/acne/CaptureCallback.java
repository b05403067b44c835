// Stand-in for the camera library's acne capture callback.
package com.pf.makeupcam.camera.acne;

public interface CaptureCallback {
    void onCaptured(AcneCaptureResult capture);
}
