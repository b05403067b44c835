package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.colorpicker.widget;

/**
 * Follows a ScrollableNumberPicker: each value change, and the value settling after a drag or tap.
 */
public interface NumberPickerListener {
    void onValueChanged(int value, boolean fromUser);

    void onValueSettled();
}
