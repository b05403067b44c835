// Stand-in for the makeup engine's image orientations.
package com.cyberlink.youcammakeup.jniproxy;

public enum UIImageOrientation {
    ImageRotate0(0);

    private final int degrees;

    UIImageOrientation(int degrees) {
        this.degrees = degrees;
    }

    /** Clockwise turn in degrees. */
    public int getDegrees() {
        return degrees;
    }
}
