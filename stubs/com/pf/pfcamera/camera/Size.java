// Stand-in for the camera library's frame size.
package com.pf.pfcamera.camera;

public class Size {
    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
