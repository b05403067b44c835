/*
 * Holds a mutable (x, y) pair in chart units; the no-argument constructor leaves both values at 0.
 * set returns this so that it can be chained.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.lineChart.model;

/**
 * One point of a line, in chart units.
 */
public class PointValue {
    private float x;
    private float y;

    public PointValue() {
    }

    public PointValue(float x, float y) {
        this.set(x, y);
    }

    public PointValue set(float x, float y) {
        this.x = x;
        this.y = y;
        return this;
    }

    public float getX() {
        return this.x;
    }

    public float getY() {
        return this.y;
    }
}
