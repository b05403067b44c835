/*
 * Sku panel listener for the mascara panel that sends an eyelashes feature page view each time a
 * retry is reported.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode;

import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.LiveCamFeatureRoomPageView;

class MascaraPanelListener extends LivePanelBase.PanelListener {

    MascaraPanelListener(final MascaraPanel panel) {
        // A qualified superclass constructor call that ties this inner-class listener to the given
        // panel.
        panel.super();
    }

    @Override
    public void onRetry() {
        new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Eyelashes).send();
    }
}
