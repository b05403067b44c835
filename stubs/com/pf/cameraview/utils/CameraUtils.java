// Stand-in for the camera view library's camera helpers.
package com.pf.cameraview.utils;

import android.content.Context;

import com.pf.cameraview.BaseCamera;
import com.pf.cameraview.StillImageDevice;

public final class CameraUtils {
    private CameraUtils() {
    }

    /** The camera to open: the still image device reading the app's cache file. */
    public static BaseCamera.CameraConfig getCameraConfig(Context context) {
        return new BaseCamera.CameraConfig(StillImageDevice.defaultFile(context));
    }
}
