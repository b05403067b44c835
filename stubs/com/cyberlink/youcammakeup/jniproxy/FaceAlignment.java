// Stand-in for the makeup engine's face alignment (the facial feature points of one face).
package com.cyberlink.youcammakeup.jniproxy;

public class FaceAlignment {
    private FivePointFeature leftEyebrow = new FivePointFeature();
    private FivePointFeature rightEyebrow = new FivePointFeature();
    private ThreePointFeature nose = new ThreePointFeature();
    private SixteenPointFeature mouth = new SixteenPointFeature();
    private SinglePointFeature leftCheek = new SinglePointFeature();
    private SinglePointFeature rightCheek = new SinglePointFeature();
    private SinglePointFeature chin = new SinglePointFeature();
    private TwoPointFeature leftEar = new TwoPointFeature();
    private TwoPointFeature rightEar = new TwoPointFeature();
    private FivePointContour leftEye = new FivePointContour();
    private FivePointContour rightEye = new FivePointContour();
    private HighlightPanel2 forehead = new HighlightPanel2();

    public FaceAlignment() {
    }

    public FaceAlignment(FaceAlignment other) {
        leftEyebrow = new FivePointFeature(other.leftEyebrow);
        rightEyebrow = new FivePointFeature(other.rightEyebrow);
        nose = new ThreePointFeature(other.nose);
        mouth = new SixteenPointFeature(other.mouth);
        leftCheek = new SinglePointFeature(other.leftCheek);
        rightCheek = new SinglePointFeature(other.rightCheek);
        chin = new SinglePointFeature(other.chin);
        leftEar = new TwoPointFeature(other.leftEar);
        rightEar = new TwoPointFeature(other.rightEar);
        leftEye = new FivePointContour(other.leftEye);
        rightEye = new FivePointContour(other.rightEye);
        forehead = new HighlightPanel2(other.forehead);
    }

    public FivePointFeature getLeftEyebrow() {
        return leftEyebrow;
    }

    public void setLeftEyebrow(FivePointFeature value) {
        leftEyebrow = value;
    }

    public FivePointFeature getRightEyebrow() {
        return rightEyebrow;
    }

    public void setRightEyebrow(FivePointFeature value) {
        rightEyebrow = value;
    }

    public ThreePointFeature getNose() {
        return nose;
    }

    public void setNose(ThreePointFeature value) {
        nose = value;
    }

    public SixteenPointFeature getMouth() {
        return mouth;
    }

    public void setMouth(SixteenPointFeature value) {
        mouth = value;
    }

    public SinglePointFeature getLeftCheek() {
        return leftCheek;
    }

    public void setLeftCheek(SinglePointFeature value) {
        leftCheek = value;
    }

    public SinglePointFeature getRightCheek() {
        return rightCheek;
    }

    public void setRightCheek(SinglePointFeature value) {
        rightCheek = value;
    }

    public SinglePointFeature getChin() {
        return chin;
    }

    public void setChin(SinglePointFeature value) {
        chin = value;
    }

    public TwoPointFeature getLeftEar() {
        return leftEar;
    }

    public void setLeftEar(TwoPointFeature value) {
        leftEar = value;
    }

    public TwoPointFeature getRightEar() {
        return rightEar;
    }

    public void setRightEar(TwoPointFeature value) {
        rightEar = value;
    }

    public FivePointContour getLeftEye() {
        return leftEye;
    }

    public void setLeftEye(FivePointContour value) {
        leftEye = value;
    }

    public FivePointContour getRightEye() {
        return rightEye;
    }

    public void setRightEye(FivePointContour value) {
        rightEye = value;
    }

    public HighlightPanel2 getForehead() {
        return forehead;
    }

    public void setForehead(HighlightPanel2 value) {
        forehead = value;
    }

    /** Compares every point of both alignments. */
    public boolean isSame(FaceAlignment other) {
        if (other == null) {
            return false;
        }
        FeaturePoint[] mine = points();
        FeaturePoint[] theirs = other.points();
        for (int i = 0; i < mine.length; i++) {
            if (!mine[i].isEqual(theirs[i])) {
                return false;
            }
        }
        return true;
    }

    private FeaturePoint[] points() {
        java.util.List<FeaturePoint> all = new java.util.ArrayList<>();
        all.addAll(java.util.Arrays.asList(leftEyebrow.points()));
        all.addAll(java.util.Arrays.asList(rightEyebrow.points()));
        all.addAll(java.util.Arrays.asList(nose.points()));
        all.addAll(java.util.Arrays.asList(mouth.points()));
        all.addAll(java.util.Arrays.asList(leftCheek.points()));
        all.addAll(java.util.Arrays.asList(rightCheek.points()));
        all.addAll(java.util.Arrays.asList(chin.points()));
        all.addAll(java.util.Arrays.asList(leftEar.points()));
        all.addAll(java.util.Arrays.asList(rightEar.points()));
        all.addAll(java.util.Arrays.asList(leftEye.points()));
        all.addAll(java.util.Arrays.asList(rightEye.points()));
        all.addAll(java.util.Arrays.asList(forehead.points()));
        return all.toArray(new FeaturePoint[0]);
    }
}
