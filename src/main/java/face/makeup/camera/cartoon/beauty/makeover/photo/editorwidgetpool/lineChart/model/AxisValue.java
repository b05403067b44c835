package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.lineChart.model;

/**
 * One labelled position on an axis, in chart units.
 */
public class AxisValue {
    private float value;
    private String label;

    public AxisValue(float value) {
        this.value = value;
    }

    public float getValue() {
        return this.value;
    }

    public AxisValue setValue(float value) {
        this.value = value;
        return this;
    }

    /**
     * The label shown at this position; null shows the value itself.
     */
    public String getLabel() {
        return this.label;
    }

    public AxisValue setLabel(String label) {
        this.label = label;
        return this;
    }
}
