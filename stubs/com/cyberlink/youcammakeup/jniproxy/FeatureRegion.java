// Stand-in for a six-point feature region of the makeup engine.
package com.cyberlink.youcammakeup.jniproxy;

public class FeatureRegion {
    private FeaturePoint firstPoint = new FeaturePoint();
    private FeaturePoint secondPoint = new FeaturePoint();
    private FeaturePoint thirdPoint = new FeaturePoint();
    private FeaturePoint fourthPoint = new FeaturePoint();
    private FeaturePoint fifthPoint = new FeaturePoint();
    private FeaturePoint sixthPoint = new FeaturePoint();

    public FeatureRegion() {
    }

    public FeatureRegion(FeatureRegion other) {
        firstPoint = new FeaturePoint(other.firstPoint);
        secondPoint = new FeaturePoint(other.secondPoint);
        thirdPoint = new FeaturePoint(other.thirdPoint);
        fourthPoint = new FeaturePoint(other.fourthPoint);
        fifthPoint = new FeaturePoint(other.fifthPoint);
        sixthPoint = new FeaturePoint(other.sixthPoint);
    }

    public FeaturePoint getFirstPoint() {
        return firstPoint;
    }

    public FeaturePoint getSecondPoint() {
        return secondPoint;
    }

    public FeaturePoint getThirdPoint() {
        return thirdPoint;
    }

    public FeaturePoint getFourthPoint() {
        return fourthPoint;
    }

    public FeaturePoint getFifthPoint() {
        return fifthPoint;
    }

    public FeaturePoint getSixthPoint() {
        return sixthPoint;
    }

    public boolean isEqual(FeatureRegion other) {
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

    /** Every point, in a fixed order. */
    FeaturePoint[] points() {
        return new FeaturePoint[]{firstPoint, secondPoint, thirdPoint, fourthPoint, fifthPoint, sixthPoint};
    }
}
