// Stand-in for the camera library's camera factory (which platform camera API it uses).
package com.pf.pfcamera;

public final class PfCameraFactory {
    private PfCameraFactory() {
    }

    public enum CameraLibrary {
        CAMERA_1, CAMERA_2
    }
}
