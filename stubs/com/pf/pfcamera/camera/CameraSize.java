// Stand-in for the camera library's camera size.
package com.pf.pfcamera.camera;

public class CameraSize {
    public int width;
    public int height;

    public CameraSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
