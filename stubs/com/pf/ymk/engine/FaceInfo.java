// Stand-in for the maker's face info (a detected face's alignment, feature groups and attributes),
// written from the app's call sites over the engine's value types.
package com.pf.ymk.engine;

import com.cyberlink.youcammakeup.jniproxy.ColorVector;
import com.cyberlink.youcammakeup.jniproxy.FaceAlignment;
import com.cyberlink.youcammakeup.jniproxy.FaceModelData;
import com.cyberlink.youcammakeup.jniproxy.FeaturePointGroup;

public class FaceInfo {
    private final FaceData face;
    private final FaceAttribute attribute = new FaceAttribute();

    public FaceInfo(FaceData face) {
        this.face = face;
    }

    public FaceAlignment getAlignment() {
        return face.getAlignment();
    }

    /** The first feature point group, or null when there is none. */
    public FaceData.Model getFirstFeature() {
        FeaturePointGroup g = face.getFeaturePoints() == null ? null : face.getFeaturePoints().getFirst();
        return g == null ? null : new FaceData.Model(new FaceModelData(g));
    }

    public FaceData.Model getSecondFeature() {
        FeaturePointGroup g = face.getFeaturePoints() == null ? null : face.getFeaturePoints().getSecond();
        return g == null ? null : new FaceData.Model(new FaceModelData(g));
    }

    public FaceModelData getPrimaryData() {
        return face.getModels().getPrimary();
    }

    public FaceModelData getSecondaryData() {
        return face.getModels().getSecondary();
    }

    public FaceAttribute getFaceAttribute() {
        return attribute;
    }

    /** Attributes measured on the face. */
    public static final class FaceAttribute {
        private ColorVector eyebrowColor = new ColorVector();

        public ColorVector getEyebrowColor() {
            return eyebrowColor;
        }

        public void setEyebrowColor(ColorVector eyebrowColor) {
            this.eyebrowColor = eyebrowColor;
        }
    }
}
