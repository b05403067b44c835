// Stand-in for a five-point facial feature (centre and four sides) of the makeup engine.
package com.cyberlink.youcammakeup.jniproxy;

public class FivePointFeature {
    private FeaturePoint center = new FeaturePoint();
    private FeaturePoint left = new FeaturePoint();
    private FeaturePoint top = new FeaturePoint();
    private FeaturePoint right = new FeaturePoint();
    private FeaturePoint bottom = new FeaturePoint();

    public FivePointFeature() {
    }

    public FivePointFeature(FivePointFeature other) {
        center = new FeaturePoint(other.center);
        left = new FeaturePoint(other.left);
        top = new FeaturePoint(other.top);
        right = new FeaturePoint(other.right);
        bottom = new FeaturePoint(other.bottom);
    }

    public FeaturePoint getCenter() {
        return center;
    }

    public FeaturePoint getLeft() {
        return left;
    }

    public FeaturePoint getTop() {
        return top;
    }

    public FeaturePoint getRight() {
        return right;
    }

    public FeaturePoint getBottom() {
        return bottom;
    }

    /** Every point, in a fixed order. */
    FeaturePoint[] points() {
        return new FeaturePoint[]{center, left, top, right, bottom};
    }
}
