// Stand-in for CameraSize.
package com.pf.pfcamera.camera;

public class CameraSize {
}
