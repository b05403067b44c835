// Stand-in for the camera library's acne capture callback.
package com.pf.makeupcam.camera.acne;

public interface CaptureCallback {
    /** The picture is taken; its analysis follows in onCaptured. */
    default void onImageReady() {
    }

    void onCaptured(AcneCaptureResult capture);
}
