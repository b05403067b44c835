package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel;

/**
 * Skin care during a video consultation, customer side: shows whether the advisor runs the skin
 * analysis; the customer cannot switch it.
 */
public class SkincareVideoPanel extends SkincarePanel {
    @Override
    protected boolean isController() {
        return false;
    }
}
