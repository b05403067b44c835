package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.lineChart.model;

/**
 * How a line's points are drawn.
 */
public enum ValueShape {
    CIRCLE, SQUARE, DIAMOND
}
