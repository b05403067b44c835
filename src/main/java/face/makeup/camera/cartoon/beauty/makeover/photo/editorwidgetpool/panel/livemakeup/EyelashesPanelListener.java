/*
 * Sends a live-camera room page view event for the Eyelashes feature whenever the panel is shown.
 * panel.super() binds the listener to its enclosing eyelashes panel instance.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup;

import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.LiveCamFeatureRoomPageView;

class EyelashesPanelListener extends BaseLiveMakeupPanel.BasePanelListener {

    EyelashesPanelListener(LiveEyelashesPanel panel) {
        panel.super();
    }

    @Override
    public void onShow() {
        new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Eyelashes).send();
    }

}
