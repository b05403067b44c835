// Stand-in for the camera library's preview size.
package com.pf.pfcamera.model;

public class PreviewSize {
    public int width;
    public int height;

    public PreviewSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
