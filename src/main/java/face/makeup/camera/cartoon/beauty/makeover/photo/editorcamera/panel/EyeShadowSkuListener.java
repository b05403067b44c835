/*
 * Sku panel listener bound to an eye shadow panel as its enclosing instance; each time the sku
 * panel is shown, it sends an eye shadow page-view event.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel;

import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.LiveCamFeatureRoomPageView;

class EyeShadowSkuListener extends CameraBasePanel.SkuPanelListener
{
    EyeShadowSkuListener(CameraEyeShadowPanel panel)
    {
        panel.super();
    }
    @Override
    public void onShown()
    {
        new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.EyeShadow).send();
    }
}
