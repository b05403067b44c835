// Stand-in for a point of the makeup engine's face model (x, y in image pixels).
package com.cyberlink.youcammakeup.jniproxy;

public class FeaturePoint {
    private float x;
    private float y;

    public FeaturePoint() {
    }

    public FeaturePoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public FeaturePoint(FeaturePoint other) {
        this(other.x, other.y);
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public boolean isEqual(FeaturePoint other) {
        return other != null && Float.compare(x, other.x) == 0 && Float.compare(y, other.y) == 0;
    }
}
