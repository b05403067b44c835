// Stand-in for the makeup engine's face model data (the feature points of one face).
package com.cyberlink.youcammakeup.jniproxy;

public class FaceModelData extends FeaturePointGroup {
    public FaceModelData() {
    }

    public FaceModelData(FeaturePointGroup other) {
        super(other);
    }
}
