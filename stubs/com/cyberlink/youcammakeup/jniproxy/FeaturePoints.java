// Stand-in for the makeup engine's feature points of the first and second face.
package com.cyberlink.youcammakeup.jniproxy;

public class FeaturePoints {
    private FeaturePointGroup first = new FeaturePointGroup();
    private FeaturePointGroup second = new FeaturePointGroup();

    public FeaturePointGroup getFirst() {
        return first;
    }

    public void setFirst(FeaturePointGroup first) {
        this.first = first;
    }

    public FeaturePointGroup getSecond() {
        return second;
    }

    public void setSecond(FeaturePointGroup second) {
        this.second = second;
    }

    /** The chin point of the first group's alignment. */
    public SinglePointFeature getChin() {
        return first.getAlignment().getChin();
    }
}
