package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel;

import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.LiveCamFeatureRoomPageView;

/**
 * Logs a Foundation feature page view on retry. Other events keep the base listener's handling.
 */
class FoundationPanelCallback extends CameraBasePanel.SkuPanelListener {
    final CameraFoundationPanel panel;

    FoundationPanelCallback(CameraFoundationPanel panel) {
        // The listener is an inner class of the panel, so it is bound to this panel instance.
        panel.super();
        this.panel = panel;
    }

    @Override
    public void onRetry() {
        new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Foundation).log();
    }
}
