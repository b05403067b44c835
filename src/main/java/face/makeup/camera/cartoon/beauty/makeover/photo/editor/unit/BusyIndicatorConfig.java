package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit;

import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.EditViewActivity;

/**
 * A panel's busy indicator with its text: the builder of {@link WorkUnits#builder}.
 */
public final class BusyIndicatorConfig {
    private BusyIndicatorConfig() {
    }

    public static WorkUnits.PanelBusyBuilder builder(EditViewActivity.PanelFragment panel) {
        return WorkUnits.builder(panel);
    }
}
