/*
 * Sends an EyeColor feature page-view event each time the eye-colour SKU panel is shown.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel;

import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.LiveCamFeatureRoomPageView;

class EyeColorSkuListener extends  CameraBasePanel.SkuPanelListener {

    EyeColorSkuListener(CameraEyeColorPanel camera) {
        // A qualified superclass constructor call binds the panel as the enclosing instance of the
        // inner listener class.
        camera.super();
    }

    @Override
    public void onShow() {
        LiveCamFeatureRoomPageView roomPageView = new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.EyeColor);

        roomPageView.send();
    }
}
