/*
 * Holds the selection as indices into LineChartData's lines and into that line's points. Both
 * indices start at Integer.MIN_VALUE, and clear sets them back to that value, so isSet reports
 * false until real indices are given.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.lineChart.model;

/**
 * The selected point: its line's index and its index in that line.
 */
public class SelectedValue {
    private int lineIndex;
    private int pointIndex;
    private SelectedValueType type;

    public SelectedValue() {
        this.clear();
    }

    public SelectedValue(int lineIndex, int pointIndex, SelectedValueType type) {
        this.set(lineIndex, pointIndex, type);
    }

    public void set(int lineIndex, int pointIndex, SelectedValueType type) {
        this.lineIndex = lineIndex;
        this.pointIndex = pointIndex;
        // A null type is stored as NONE, so getType never returns null.
        this.type = type == null ? SelectedValueType.NONE : type;
    }

    public void set(SelectedValue other) {
        this.set(other.lineIndex, other.pointIndex, other.type);
    }

    public void clear() {
        this.set(Integer.MIN_VALUE, Integer.MIN_VALUE, SelectedValueType.NONE);
    }

    /**
     * Only checks that both indices are non-negative, not that they fit the data;
     * LineChartView.pointAt checks them against the lists.
     */
    public boolean isSet() {
        return this.lineIndex >= 0 && this.pointIndex >= 0;
    }

    public int getLineIndex() {
        return this.lineIndex;
    }

    public int getPointIndex() {
        return this.pointIndex;
    }

    public SelectedValueType getType() {
        return this.type;
    }

    public enum SelectedValueType {
        NONE, LINE, COLUMN
    }
}
