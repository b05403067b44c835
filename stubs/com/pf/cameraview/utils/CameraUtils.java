// Stand-in for CameraUtils.
package com.pf.cameraview.utils;

public class CameraUtils {
}
