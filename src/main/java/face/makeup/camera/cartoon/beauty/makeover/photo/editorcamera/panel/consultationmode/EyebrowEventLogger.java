/*
 * Supplies the eyebrow panel's SKU listener, replacing only the page-view event.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode;

import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.LiveCamFeatureRoomPageView;

class EyebrowEventLogger extends BaseMultiBrandPanel.DefaultSkuEventListener {
    EyebrowEventLogger(ConsultationEyebrowPanel panel) {
        // This qualified super call gives the panel to the inherited inner listener as its
        // enclosing instance.
        panel.super();
    }

    @Override
    public void sendPageViewEvent() {
        new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Eyebrows).send();
    }
}
