// Stand-in for the camera library's shade finder quality check.
package com.pf.makeupcam.camera;

public class ShadeFinderQualityCheck {
    public enum WarningType {
        KEEP_FACE_IN_CENTER, TOO_DARK, BAD_LIGHTING, LOOK_STRAIGHT, TOO_FAR, NOT_SUPPORT_ORIENTATION
    }
}
