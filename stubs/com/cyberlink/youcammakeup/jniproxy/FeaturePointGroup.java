// Stand-in for the makeup engine's feature point group of one face.
package com.cyberlink.youcammakeup.jniproxy;

public class FeaturePointGroup {
    private FaceAlignment alignment = new FaceAlignment();

    public FeaturePointGroup() {
    }

    public FeaturePointGroup(FeaturePointGroup other) {
        this.alignment = new FaceAlignment(other.alignment);
    }

    public FaceAlignment getAlignment() {
        return alignment;
    }

    public void setAlignment(FaceAlignment alignment) {
        this.alignment = alignment;
    }
}
