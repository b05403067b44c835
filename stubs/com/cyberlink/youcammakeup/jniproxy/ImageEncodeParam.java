// Stand-in for the makeup engine's image encode parameters (quality, orientation, format).
package com.cyberlink.youcammakeup.jniproxy;

public class ImageEncodeParam {
    private final int quality;
    private final UIImageOrientation orientation;
    private UIImageFormat format = UIImageFormat.FORMAT_JPEG;

    public ImageEncodeParam(int quality, UIImageOrientation orientation) {
        this.quality = quality;
        this.orientation = orientation;
    }

    public int getQuality() {
        return quality;
    }

    public UIImageOrientation getOrientation() {
        return orientation;
    }

    public UIImageFormat getFormat() {
        return format;
    }

    public void setFormat(UIImageFormat format) {
        this.format = format;
    }
}
