package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.lineChart.model;

/**
 * A rectangle in chart units: x from left to right, y from bottom (low) to top (high).
 */
public class Viewport {
    public float left;
    public float top;
    public float right;
    public float bottom;

    public Viewport() {
    }

    public Viewport(float left, float top, float right, float bottom) {
        this.set(left, top, right, bottom);
    }

    public Viewport(Viewport other) {
        this.set(other.left, other.top, other.right, other.bottom);
    }

    public void set(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public float width() {
        return this.right - this.left;
    }

    public float height() {
        return this.top - this.bottom;
    }
}
