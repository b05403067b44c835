// Stand-in for the maker's per-face detection data (rectangle, alignment, feature points, regions and
// models of one detected face), written from the app's call sites over the engine's value types.
package com.pf.ymk.engine;

import com.cyberlink.youcammakeup.jniproxy.FaceAlignData;
import com.cyberlink.youcammakeup.jniproxy.FaceAlignment;
import com.cyberlink.youcammakeup.jniproxy.FaceModelData;
import com.cyberlink.youcammakeup.jniproxy.FaceRect;
import com.cyberlink.youcammakeup.jniproxy.FeaturePoints;
import com.cyberlink.youcammakeup.jniproxy.FeatureRegion;
import com.cyberlink.youcammakeup.jniproxy.SixPointFeature;

public class FaceData {
    /** The face's rectangle in image pixels. */
    public FaceRect rect = new FaceRect();
    /** The face's alignment points. */
    public FaceAlignData alignData = new FaceAlignData(new FaceAlignment());

    private final int index;
    private FeaturePoints featurePoints = new FeaturePoints();
    private FeatureRegion regionFirst = new FeatureRegion();
    private FeatureRegion regionSecond = new FeatureRegion();
    private SixPointFeature leftSixPointFeature = new SixPointFeature();
    private SixPointFeature rightSixPointFeature = new SixPointFeature();
    private float faceAngle;
    private float faceScale = 1f;
    private final Models models = new Models();
    private final Features features = new Features();
    private final FaceInfo faceInfo = new FaceInfo(this);

    public FaceData(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /** A copy of the given points (null stays null). */
    public static FeaturePoints fromFeaturePoints(FeaturePoints points) {
        if (points == null) {
            return null;
        }
        FeaturePoints copy = new FeaturePoints();
        copy.setFirst(points.getFirst());
        copy.setSecond(points.getSecond());
        return copy;
    }

    public FaceRect getFaceRect() {
        return rect;
    }

    public void setFaceRect(FaceRect rect) {
        this.rect = rect;
    }

    public FaceAlignment getAlignment() {
        return alignData.getAlignment();
    }

    public FaceAlignment getFaceAlignment() {
        return alignData.getAlignment();
    }

    public void setAlignment(FaceAlignment alignment) {
        this.alignData = new FaceAlignData(alignment);
    }

    public FeaturePoints getFeaturePoints() {
        return featurePoints;
    }

    public void setFeaturePoints(FeaturePoints featurePoints) {
        this.featurePoints = featurePoints;
    }

    public FeatureRegion getRegionFirst() {
        return regionFirst;
    }

    public FeatureRegion getRegionSecond() {
        return regionSecond;
    }

    public void setFeatureRegions(FeatureRegion first, FeatureRegion second) {
        this.regionFirst = first;
        this.regionSecond = second;
    }

    public SixPointFeature getLeftSixPointFeature() {
        return leftSixPointFeature;
    }

    public SixPointFeature getRightSixPointFeature() {
        return rightSixPointFeature;
    }

    public void setSixPointFeatures(SixPointFeature left, SixPointFeature right) {
        this.leftSixPointFeature = left;
        this.rightSixPointFeature = right;
    }

    public float getFaceAngle() {
        return faceAngle;
    }

    public float getFaceScale() {
        return faceScale;
    }

    public void setFaceAngleAndScale(float angle, float scale) {
        this.faceAngle = angle;
        this.faceScale = scale;
    }

    public Models getModels() {
        return models;
    }

    public Features getFeatures() {
        return features;
    }

    public FaceInfo getFaceInfo() {
        return faceInfo;
    }

    /** The primary and secondary face models of the face. */
    public static final class Models {
        private Model primary = new Model(new FaceModelData());
        private Model secondary = new Model(new FaceModelData());

        public FaceModelData getPrimary() {
            return primary.getValue();
        }

        public FaceModelData getSecondary() {
            return secondary.getValue();
        }

        public void set(FaceModelData primary, FaceModelData secondary) {
            this.primary = new Model(primary);
            this.secondary = new Model(secondary);
        }
    }

    /** The face's feature settings: the primary and secondary settings, the model and its range. */
    public static final class Features {
        private Model primary = new Model(new FaceModelData());
        private Model secondary = new Model(new FaceModelData());
        private FaceModelData model = new FaceModelData();
        private int rangeStart;
        private int rangeEnd;

        public Model getPrimary() {
            return primary;
        }

        public Model getSecondary() {
            return secondary;
        }

        public FaceModelData getModel() {
            return model;
        }

        public int getRangeStart() {
            return rangeStart;
        }

        public int getRangeEnd() {
            return rangeEnd;
        }

        public void set(FaceModelData primary, FaceModelData secondary, FaceModelData model, int rangeStart, int rangeEnd) {
            this.primary = new Model(primary);
            this.secondary = new Model(secondary);
            this.model = model;
            this.rangeStart = rangeStart;
            this.rangeEnd = rangeEnd;
        }
    }

    /** A face model value. */
    public static final class Model {
        private final FaceModelData value;

        Model(FaceModelData value) {
            this.value = value;
        }

        public FaceModelData getValue() {
            return value;
        }
    }
}
