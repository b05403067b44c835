// Stand-in for a sixteen-point facial feature (outer and inner outline) of the makeup engine.
package com.cyberlink.youcammakeup.jniproxy;

public class SixteenPointFeature {
    private FeaturePoint left = new FeaturePoint();
    private FeaturePoint bottom = new FeaturePoint();
    private FeaturePoint top = new FeaturePoint();
    private FeaturePoint upperLeft = new FeaturePoint();
    private FeaturePoint upperRight = new FeaturePoint();
    private FeaturePoint lowerLeft = new FeaturePoint();
    private FeaturePoint lowerRight = new FeaturePoint();
    private FeaturePoint right = new FeaturePoint();
    private FeaturePoint center = new FeaturePoint();
    private FeaturePoint apex = new FeaturePoint();
    private FeaturePoint innerApex = new FeaturePoint();
    private FeaturePoint innerCenter = new FeaturePoint();
    private FeaturePoint innerBottom = new FeaturePoint();
    private FeaturePoint innerRight = new FeaturePoint();
    private FeaturePoint innerTop = new FeaturePoint();
    private FeaturePoint innerLeft = new FeaturePoint();

    public SixteenPointFeature() {
    }

    public SixteenPointFeature(SixteenPointFeature other) {
        left = new FeaturePoint(other.left);
        bottom = new FeaturePoint(other.bottom);
        top = new FeaturePoint(other.top);
        upperLeft = new FeaturePoint(other.upperLeft);
        upperRight = new FeaturePoint(other.upperRight);
        lowerLeft = new FeaturePoint(other.lowerLeft);
        lowerRight = new FeaturePoint(other.lowerRight);
        right = new FeaturePoint(other.right);
        center = new FeaturePoint(other.center);
        apex = new FeaturePoint(other.apex);
        innerApex = new FeaturePoint(other.innerApex);
        innerCenter = new FeaturePoint(other.innerCenter);
        innerBottom = new FeaturePoint(other.innerBottom);
        innerRight = new FeaturePoint(other.innerRight);
        innerTop = new FeaturePoint(other.innerTop);
        innerLeft = new FeaturePoint(other.innerLeft);
    }

    public FeaturePoint getLeft() {
        return left;
    }

    public FeaturePoint getBottom() {
        return bottom;
    }

    public FeaturePoint getTop() {
        return top;
    }

    public FeaturePoint getUpperLeft() {
        return upperLeft;
    }

    public FeaturePoint getUpperRight() {
        return upperRight;
    }

    public FeaturePoint getLowerLeft() {
        return lowerLeft;
    }

    public FeaturePoint getLowerRight() {
        return lowerRight;
    }

    public FeaturePoint getRight() {
        return right;
    }

    public FeaturePoint getCenter() {
        return center;
    }

    public FeaturePoint getApex() {
        return apex;
    }

    public FeaturePoint getInnerApex() {
        return innerApex;
    }

    public FeaturePoint getInnerCenter() {
        return innerCenter;
    }

    public FeaturePoint getInnerBottom() {
        return innerBottom;
    }

    public FeaturePoint getInnerRight() {
        return innerRight;
    }

    public FeaturePoint getInnerTop() {
        return innerTop;
    }

    public FeaturePoint getInnerLeft() {
        return innerLeft;
    }

    /** Every point, in a fixed order. */
    FeaturePoint[] points() {
        return new FeaturePoint[]{left, bottom, top, upperLeft, upperRight, lowerLeft, lowerRight, right, center, apex, innerApex, innerCenter, innerBottom, innerRight, innerTop, innerLeft};
    }
}
