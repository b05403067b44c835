// Stand-in for the camera library's aspect ratio (long side over short side).
package com.pf.makeupcam.utility;

public final class AspectRatio {
    public static final AspectRatio RATIO_16_TO_9 = new AspectRatio(16, 9);
    public static final AspectRatio RATIO_4_TO_3 = new AspectRatio(4, 3);

    private final int x;
    private final int y;

    private AspectRatio(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public float getValue() {
        return (float) x / (float) y;
    }

    public static AspectRatio inverse(AspectRatio ratio) {
        return new AspectRatio(ratio.y, ratio.x);
    }

    /** True when the size has this ratio, whichever side is longer. */
    public boolean matches(int width, int height) {
        if (width <= 0 || height <= 0) {
            return false;
        }
        float ratio = (float) Math.max(width, height) / (float) Math.min(width, height);
        float value = Math.max(x, y) / (float) Math.min(x, y);
        return Math.abs(ratio - value) < 0.01f;
    }
}
