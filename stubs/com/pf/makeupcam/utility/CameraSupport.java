// Stand-in for the camera library's camera support check; asks the device's camera list.
package com.pf.makeupcam.utility;

import android.hardware.Camera;

public final class CameraSupport {
    private CameraSupport() {
    }

    public static boolean isSupported() {
        return Camera.getNumberOfCameras() > 0;
    }
}
