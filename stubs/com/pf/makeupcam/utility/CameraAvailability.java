// Stand-in for the camera library's camera availability check; asks the device's camera list.
package com.pf.makeupcam.utility;

import android.hardware.Camera;

public final class CameraAvailability {
    private CameraAvailability() {
    }

    public static boolean isAvailable() {
        return Camera.getNumberOfCameras() > 0;
    }
}
