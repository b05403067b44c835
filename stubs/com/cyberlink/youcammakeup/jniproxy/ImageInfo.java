// Stand-in for the makeup engine's image info (size and bytes a pixel of an image file).
package com.cyberlink.youcammakeup.jniproxy;

public class ImageInfo {
    long width;
    long height;
    long bytesPerPixel;

    public long getWidth() {
        return width;
    }

    public long getHeight() {
        return height;
    }

    public long getBytesPerPixel() {
        return bytesPerPixel;
    }
}
