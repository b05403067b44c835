// Stand-in for a two-point facial feature of the makeup engine.
package com.cyberlink.youcammakeup.jniproxy;

public class TwoPointFeature {
    private FeaturePoint start = new FeaturePoint();
    private FeaturePoint end = new FeaturePoint();

    public TwoPointFeature() {
    }

    public TwoPointFeature(TwoPointFeature other) {
        start = new FeaturePoint(other.start);
        end = new FeaturePoint(other.end);
    }

    public FeaturePoint getStart() {
        return start;
    }

    public FeaturePoint getEnd() {
        return end;
    }

    /** Every point, in a fixed order. */
    FeaturePoint[] points() {
        return new FeaturePoint[]{start, end};
    }
}
