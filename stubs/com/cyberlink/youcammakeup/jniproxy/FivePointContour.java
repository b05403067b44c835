// Stand-in for a five-point contour of the makeup engine.
package com.cyberlink.youcammakeup.jniproxy;

public class FivePointContour {
    private FeaturePoint top = new FeaturePoint();
    private FeaturePoint bottom = new FeaturePoint();
    private FeaturePoint left = new FeaturePoint();
    private FeaturePoint right = new FeaturePoint();
    private FeaturePoint center = new FeaturePoint();

    public FivePointContour() {
    }

    public FivePointContour(FivePointContour other) {
        top = new FeaturePoint(other.top);
        bottom = new FeaturePoint(other.bottom);
        left = new FeaturePoint(other.left);
        right = new FeaturePoint(other.right);
        center = new FeaturePoint(other.center);
    }

    public FeaturePoint getTop() {
        return top;
    }

    public FeaturePoint getBottom() {
        return bottom;
    }

    public FeaturePoint getLeft() {
        return left;
    }

    public FeaturePoint getRight() {
        return right;
    }

    public FeaturePoint getCenter() {
        return center;
    }

    /** Every point, in a fixed order. */
    FeaturePoint[] points() {
        return new FeaturePoint[]{top, bottom, left, right, center};
    }
}
