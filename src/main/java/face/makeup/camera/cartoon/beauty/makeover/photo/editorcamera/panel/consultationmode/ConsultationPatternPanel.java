package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode;

/**
 * Multi-brand consultation panel with colours in the main list and patterns in the sub menu, for
 * makeup whose look depends on both (lipstick): the colours of the selection are applied together
 * with the selected pattern.
 */
public abstract class ConsultationPatternPanel extends BaseLivePanel {
    @Override
    protected boolean hasSubMenu() {
        return true;
    }
}
