/*
 * Sends a live-camera room page view event for the Foundation feature whenever the panel is shown.
 * panel.super() binds the listener to its enclosing foundation panel instance.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup;

import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.LiveCamFeatureRoomPageView;

class FoundationPanelListener extends BaseLiveMakeupPanel.BasePanelListener {

    FoundationPanelListener(LiveFoundationPanel panel) {
        panel.super();
    }

    @Override
    public void onShow() {
        new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Foundation).send();
    }

}
