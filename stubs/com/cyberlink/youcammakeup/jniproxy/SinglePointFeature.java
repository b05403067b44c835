// Stand-in for a one-point facial feature of the makeup engine.
package com.cyberlink.youcammakeup.jniproxy;

public class SinglePointFeature {
    private FeaturePoint position = new FeaturePoint();

    public SinglePointFeature() {
    }

    public SinglePointFeature(SinglePointFeature other) {
        position = new FeaturePoint(other.position);
    }

    public FeaturePoint getPosition() {
        return position;
    }

    /** Every point, in a fixed order. */
    FeaturePoint[] points() {
        return new FeaturePoint[]{position};
    }
}
