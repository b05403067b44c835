// Stand-in for a three-point facial feature of the makeup engine.
package com.cyberlink.youcammakeup.jniproxy;

public class ThreePointFeature {
    private FeaturePoint top = new FeaturePoint();
    private FeaturePoint left = new FeaturePoint();
    private FeaturePoint right = new FeaturePoint();

    public ThreePointFeature() {
    }

    public ThreePointFeature(ThreePointFeature other) {
        top = new FeaturePoint(other.top);
        left = new FeaturePoint(other.left);
        right = new FeaturePoint(other.right);
    }

    public FeaturePoint getTop() {
        return top;
    }

    public FeaturePoint getLeft() {
        return left;
    }

    public FeaturePoint getRight() {
        return right;
    }

    /** Every point, in a fixed order. */
    FeaturePoint[] points() {
        return new FeaturePoint[]{top, left, right};
    }
}
