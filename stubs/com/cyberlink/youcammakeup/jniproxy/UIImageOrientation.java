// Stand-in for the makeup engine's image orientations.
package com.cyberlink.youcammakeup.jniproxy;

public enum UIImageOrientation {
    ImageRotate0(0),
    ImageRotate90(90),
    ImageRotate180(180),
    ImageRotate270(270);

    private final int degrees;

    UIImageOrientation(int degrees) {
        this.degrees = degrees;
    }

    /** Clockwise turn in degrees. */
    public int getDegrees() {
        return degrees;
    }

    /** The orientation of a clockwise turn in degrees; other turns give ImageRotate0. */
    public static UIImageOrientation fromDegrees(int degrees) {
        for (UIImageOrientation orientation : values()) {
            if (orientation.degrees == ((degrees % 360) + 360) % 360) {
                return orientation;
            }
        }
        return ImageRotate0;
    }
}
