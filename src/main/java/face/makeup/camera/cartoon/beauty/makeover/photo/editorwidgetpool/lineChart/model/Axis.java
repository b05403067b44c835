/*
 * Holds display settings whose setters return this, so they can be chained. The value list passed
 * in is stored as given, not copied, so later changes to it show on the axis; null becomes a new
 * empty list.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.lineChart.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * An axis: its labelled positions, label text size (sp) and colour, and the colour of its line.
 * maxLabelChars limits label length (0 = no limit).
 */
public class Axis {
    private final List<AxisValue> values;
    private int textSize = 12;
    private int maxLabelChars;
    private int textColor = Color.DKGRAY;
    private int lineColor = Color.LTGRAY;

    public Axis() {
        this(new ArrayList<AxisValue>());
    }

    public Axis(List<AxisValue> values) {
        this.values = values == null ? new ArrayList<AxisValue>() : values;
    }

    /**
     * Returns the live list, so adding to it adds labelled positions to this axis.
     */
    public List<AxisValue> getValues() {
        return this.values;
    }

    public int getTextSize() {
        return this.textSize;
    }

    public Axis setTextSize(int textSize) {
        this.textSize = textSize;
        return this;
    }

    public int getMaxLabelChars() {
        return this.maxLabelChars;
    }

    public Axis setMaxLabelChars(int maxLabelChars) {
        // Negative values are stored as 0, which means no limit: setMaxLabelChars(-3) stores 0.
        this.maxLabelChars = Math.max(0, maxLabelChars);
        return this;
    }

    public int getTextColor() {
        return this.textColor;
    }

    public Axis setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public int getLineColor() {
        return this.lineColor;
    }

    public Axis setLineColor(int lineColor) {
        this.lineColor = lineColor;
        return this;
    }
}
