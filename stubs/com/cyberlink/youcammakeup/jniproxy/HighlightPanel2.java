// Stand-in for a highlight panel (start and end points) of the makeup engine.
package com.cyberlink.youcammakeup.jniproxy;

public class HighlightPanel2 {
    private FeaturePoint start = new FeaturePoint();
    private FeaturePoint end = new FeaturePoint();

    public HighlightPanel2() {
    }

    public HighlightPanel2(HighlightPanel2 other) {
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
