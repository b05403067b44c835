/*
 * Holds one line's points together with the settings that ChartRenderer in LineChartView reads
 * each time it draws that line. Every setter returns this, so settings can be chained onto a new
 * Line. The point list given to the constructor is kept as it is, so changes to that list show on
 * the next redraw or refreshChart.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.lineChart.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * A line of points and how it is drawn: colours of the line, the area under it and its points,
 * point shape and radius (dp), stroke width (dp), area transparency (0-255), and whether it is
 * filled, cubic, and shows points and value labels.
 */
public class Line {
    /**
     * The caller's list is stored without a copy, so points can be added or moved in place; a null
     * list becomes an empty one.
     */
    private final List<PointValue> values;
    private int color = Color.DKGRAY;
    private int areaColor = Color.LTGRAY;
    private int pointColor = Color.DKGRAY;
    private ValueShape shape = ValueShape.CIRCLE;
    private boolean cubic;
    private boolean filled;
    private boolean hasPoints = true;
    private boolean hasLabels;
    /**
     * Used as the area paint's alpha after its colour is set, so it replaces any alpha in
     * areaColor; 64 is about a quarter opacity.
     */
    private int areaTransparency = 64;
    /**
     * In dp; the renderer rounds it to pixels and draws a selected point at 1.5 times this radius.
     */
    private int pointRadius = 6;
    /**
     * In dp; for example, 3 dp on a density-2.0 screen strokes 6 px.
     */
    private int strokeWidth = 3;

    public Line() {
        this(new ArrayList<PointValue>());
    }

    public Line(List<PointValue> values) {
        this.values = values == null ? new ArrayList<PointValue>() : values;
    }

    public List<PointValue> getValues() {
        return this.values;
    }

    public int getColor() {
        return this.color;
    }

    public Line setColor(int color) {
        this.color = color;
        return this;
    }

    public int getAreaColor() {
        return this.areaColor;
    }

    public Line setAreaColor(int areaColor) {
        this.areaColor = areaColor;
        return this;
    }

    public int getPointColor() {
        return this.pointColor;
    }

    public Line setPointColor(int pointColor) {
        this.pointColor = pointColor;
        return this;
    }

    public ValueShape getShape() {
        return this.shape;
    }

    public Line setShape(ValueShape shape) {
        // Null falls back to CIRCLE, which is also how the renderer draws any shape other than
        // SQUARE or DIAMOND.
        this.shape = shape == null ? ValueShape.CIRCLE : shape;
        return this;
    }

    public boolean isCubic() {
        return this.cubic;
    }

    /**
     * When true, each segment is drawn as a curve whose control points sit halfway between the two
     * points in x.
     */
    public Line setCubic(boolean cubic) {
        this.cubic = cubic;
        return this;
    }

    public boolean isFilled() {
        return this.filled;
    }

    /**
     * When true, the area from the line down to the bottom of the plot is painted with areaColor
     * before the line is stroked.
     */
    public Line setFilled(boolean filled) {
        this.filled = filled;
        return this;
    }

    public boolean hasPoints() {
        return this.hasPoints;
    }

    /**
     * A selected point is drawn even when this is false.
     */
    public Line setHasPoints(boolean hasPoints) {
        this.hasPoints = hasPoints;
        return this;
    }

    public boolean hasLabels() {
        return this.hasLabels;
    }

    /**
     * When true, each point's y value, rounded to a whole number, is drawn above it.
     */
    public Line setHasLabels(boolean hasLabels) {
        this.hasLabels = hasLabels;
        return this;
    }

    public int getAreaTransparency() {
        return this.areaTransparency;
    }

    public Line setAreaTransparency(int areaTransparency) {
        // Clamped to the paint alpha range: 300 becomes 255 and -5 becomes 0.
        this.areaTransparency = Math.max(0, Math.min(255, areaTransparency));
        return this;
    }

    public int getPointRadius() {
        return this.pointRadius;
    }

    /**
     * Not clamped; a value of 0 or less leaves nothing visible to draw.
     */
    public Line setPointRadius(int pointRadius) {
        this.pointRadius = pointRadius;
        return this;
    }

    public int getStrokeWidth() {
        return this.strokeWidth;
    }

    public Line setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        return this;
    }
}
