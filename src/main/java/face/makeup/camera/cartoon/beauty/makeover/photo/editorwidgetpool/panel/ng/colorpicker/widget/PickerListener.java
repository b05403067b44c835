package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.colorpicker.widget;

/**
 * Follows a ScrollableNumberPicker: each value change, and the end of a drag.
 */
public interface PickerListener {
    void onValueChanged(int value, boolean fromUser);

    void onTrackingEnd();
}
