// Stand-in for the makeup engine's makeup setting; plain data that keeps what it is given.
package com.cyberlink.youcammakeup.jniproxy;

public class MakeupSetting {
    private FaceRect faceRect = new FaceRect();
    private FaceAlignment alignment = new FaceAlignment();
    private SixPointFeature leftSixPointFeature;
    private SixPointFeature rightSixPointFeature;
    private FivePointContour leftEye;
    private FivePointContour rightEye;
    private boolean leftEyeChanged;
    private boolean rightEyeChanged;

    private boolean hasStrokeData;
    private int strokeMode;
    private float strokeIntensity;
    private int strokeWidth;
    private StrokeStyle strokeStyle;
    private StrokePoint strokeStart;
    private StrokePoint strokeEnd;

    private NativeFeatureData featureData;
    private boolean featureDataEnabled = true;
    private Object featureModel;
    private final OverlayInfo overlayInfo = new OverlayInfo();
    private final OverlayState overlayState = new OverlayState();

    private FourPointFeature leftContour;
    private FourPointFeature rightContour;

    private boolean realtimeEffect;
    private int makeupCacheMode;
    private ImageBuffer effectMask;

    public MakeupSetting() {
    }

    public MakeupSetting(MakeupSetting other) {
        faceRect = new FaceRect(other.faceRect);
        alignment = new FaceAlignment(other.alignment);
        leftSixPointFeature = other.leftSixPointFeature == null ? null : new SixPointFeature(other.leftSixPointFeature);
        rightSixPointFeature = other.rightSixPointFeature == null ? null : new SixPointFeature(other.rightSixPointFeature);
        leftEye = other.leftEye;
        rightEye = other.rightEye;
        leftEyeChanged = other.leftEyeChanged;
        rightEyeChanged = other.rightEyeChanged;
        hasStrokeData = other.hasStrokeData;
        strokeMode = other.strokeMode;
        strokeIntensity = other.strokeIntensity;
        strokeWidth = other.strokeWidth;
        strokeStyle = other.strokeStyle;
        strokeStart = other.strokeStart;
        strokeEnd = other.strokeEnd;
        featureData = other.featureData;
        featureDataEnabled = other.featureDataEnabled;
        featureModel = other.featureModel;
        leftContour = other.leftContour;
        rightContour = other.rightContour;
        realtimeEffect = other.realtimeEffect;
        makeupCacheMode = other.makeupCacheMode;
        effectMask = other.effectMask;
    }

    public void setFaceData(FaceRect faceRect, FaceAlignment alignment, SixPointFeature left, SixPointFeature right) {
        this.faceRect = faceRect;
        this.alignment = alignment;
        this.leftSixPointFeature = left;
        this.rightSixPointFeature = right;
    }

    public FaceRect getFaceRect() {
        return faceRect;
    }

    public FaceAlignment getAlignment() {
        return alignment;
    }

    public SixPointFeature getLeftSixPointFeature() {
        return leftSixPointFeature;
    }

    public SixPointFeature getRightSixPointFeature() {
        return rightSixPointFeature;
    }

    /** Sets the eyes; an eye counts as changed when it differs from the alignment's eye. */
    public void setEyes(FivePointContour leftEye, FivePointContour rightEye) {
        this.leftEye = leftEye;
        this.rightEye = rightEye;
        this.leftEyeChanged = leftEye != null && alignment != null && leftEye != alignment.getLeftEye();
        this.rightEyeChanged = rightEye != null && alignment != null && rightEye != alignment.getRightEye();
    }

    public boolean isLeftEyeChanged() {
        return leftEyeChanged;
    }

    public boolean isRightEyeChanged() {
        return rightEyeChanged;
    }

    public boolean hasStrokeData() {
        return hasStrokeData;
    }

    public void setStrokeData(int mode, float intensity, int width, StrokeStyle style, StrokePoint start, StrokePoint end) {
        hasStrokeData = true;
        strokeMode = mode;
        strokeIntensity = intensity;
        strokeWidth = width;
        strokeStyle = style;
        strokeStart = start;
        strokeEnd = end;
    }

    public int getStrokeMode() {
        return strokeMode;
    }

    public float getStrokeIntensity() {
        return strokeIntensity;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public StrokeStyle getStrokeStyle() {
        return strokeStyle;
    }

    public StrokePoint getStrokeStart() {
        return strokeStart;
    }

    public StrokePoint getStrokeEnd() {
        return strokeEnd;
    }

    public boolean hasFeatureData() {
        return featureData != null;
    }

    public boolean hasFeatureExtras() {
        return featureData != null && featureDataEnabled;
    }

    /** Makes sure feature data exists before it is read. */
    public void prepareFeatureData() {
        if (featureData == null) {
            featureData = new NativeFeatureData();
        }
    }

    /** Copies the feature data into the given object. */
    public void getFeatureData(NativeFeatureData out) {
        if (featureData != null) {
            out.setSize(featureData.getSize());
        }
    }

    public void setFeatureData(NativeFeatureData featureData) {
        this.featureData = featureData;
    }

    public void setFeatureDataEnabled(boolean enabled) {
        this.featureDataEnabled = enabled;
    }

    public Object getFeatureModel() {
        return featureModel;
    }

    public void getOverlayInfo(OverlayInfo out) {
    }

    public void getOverlayState(OverlayState out) {
    }

    public boolean hasContourPoints() {
        return leftContour != null && rightContour != null;
    }

    /** Copies the contour points into the given objects. */
    public void getContourPoints(FourPointFeature left, FourPointFeature right) {
        copyPoints(leftContour, left);
        copyPoints(rightContour, right);
    }

    private static void copyPoints(FourPointFeature from, FourPointFeature to) {
        if (from == null) {
            return;
        }
        FourPointFeature copy = new FourPointFeature(from);
        for (FeaturePoint[] pair : new FeaturePoint[][]{
                {copy.getLeft(), to.getLeft()}, {copy.getRight(), to.getRight()},
                {copy.getTop(), to.getTop()}, {copy.getBottom(), to.getBottom()}}) {
            pair[1].setX(pair[0].getX());
            pair[1].setY(pair[0].getY());
        }
    }

    public void setContourPoints(FourPointFeature left, FourPointFeature right) {
        leftContour = left;
        rightContour = right;
    }

    public boolean hasRealtimeEffect() {
        return realtimeEffect;
    }

    public int getMakeupCacheMode() {
        return makeupCacheMode;
    }

    public ImageBuffer getEffectMask() {
        return effectMask;
    }
}
