/*
 * Sends a live-camera room page view event for the Eyebrows feature whenever the panel is shown.
 * panel.super() supplies the enclosing panel that the inner BasePanelListener needs.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup;

import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.LiveCamFeatureRoomPageView;

class EyebrowPanelListener extends BaseLiveMakeupPanel.BasePanelListener {

    EyebrowPanelListener(LiveEyebrowPanel panel) {
        panel.super();
    }

    @Override
    public void onShow() {
        new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Eyebrows).send();
    }

}
