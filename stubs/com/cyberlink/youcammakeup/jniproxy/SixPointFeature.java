// Stand-in for a six-point facial feature of the makeup engine.
package com.cyberlink.youcammakeup.jniproxy;

public class SixPointFeature {
    private FeaturePoint left = new FeaturePoint();
    private FeaturePoint top = new FeaturePoint();
    private FeaturePoint right = new FeaturePoint();
    private FeaturePoint bottom = new FeaturePoint();
    private FeaturePoint center = new FeaturePoint();
    private FeaturePoint apex = new FeaturePoint();

    public SixPointFeature() {
    }

    public SixPointFeature(SixPointFeature other) {
        left = new FeaturePoint(other.left);
        top = new FeaturePoint(other.top);
        right = new FeaturePoint(other.right);
        bottom = new FeaturePoint(other.bottom);
        center = new FeaturePoint(other.center);
        apex = new FeaturePoint(other.apex);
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

    public FeaturePoint getCenter() {
        return center;
    }

    public FeaturePoint getApex() {
        return apex;
    }

    /** Every point, in a fixed order. */
    FeaturePoint[] points() {
        return new FeaturePoint[]{left, top, right, bottom, center, apex};
    }
}
