// Stand-in for a four-point facial feature of the makeup engine.
package com.cyberlink.youcammakeup.jniproxy;

public class FourPointFeature {
    private FeaturePoint left = new FeaturePoint();
    private FeaturePoint right = new FeaturePoint();
    private FeaturePoint top = new FeaturePoint();
    private FeaturePoint bottom = new FeaturePoint();

    public FourPointFeature() {
    }

    public FourPointFeature(FourPointFeature other) {
        left = new FeaturePoint(other.left);
        right = new FeaturePoint(other.right);
        top = new FeaturePoint(other.top);
        bottom = new FeaturePoint(other.bottom);
    }

    public FeaturePoint getLeft() {
        return left;
    }

    public FeaturePoint getRight() {
        return right;
    }

    public FeaturePoint getTop() {
        return top;
    }

    public FeaturePoint getBottom() {
        return bottom;
    }

    /** Every point, in a fixed order. */
    FeaturePoint[] points() {
        return new FeaturePoint[]{left, right, top, bottom};
    }
}
