package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.lineChart.listener;

import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.lineChart.model.PointValue;

/**
 * Hears the user pick a point on a LineChartView, or tap away from the points.
 */
public interface LineChartOnValueSelectListener {
    void onValueSelected(int lineIndex, int pointIndex, PointValue value);

    void onValueDeselected();
}
