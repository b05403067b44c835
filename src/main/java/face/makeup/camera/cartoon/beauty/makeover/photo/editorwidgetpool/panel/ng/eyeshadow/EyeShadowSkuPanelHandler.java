/*
 * Connects the eye-shadow panel to the editing session's dual-SKU handling: it reports the panel's
 * skuUnit2 as the primary SKU panel and sends an eye-shadow feature page-view event when asked,
 * while opening the panel needs no work here.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.eyeshadow;

import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.FeatureRoomPageView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.EditingSessionPanel;

class EyeShadowSkuPanelHandler extends EditingSessionPanel.DualSkuPanelHandler {

    final EyeShadowPanel eyeShadowPanel;

    EyeShadowSkuPanelHandler(EyeShadowPanel panel) {
        // The qualified super call makes the given panel the enclosing instance of the inner
        // superclass DualSkuPanelHandler.
        panel.super();
        eyeShadowPanel = panel;
    }

    @Override
    public SkuUnit2 getPrimarySkuPanel() {
        // The field is read on every call, so this returns whatever skuUnit2 the panel holds at
        // that moment.
        return eyeShadowPanel.skuUnit2;
    }

    @Override
    public void sendPageViewEvent() {
        new FeatureRoomPageView(YMKFeatures.EventFeature.EyeShadow).send();
    }

    @Override
    public void onPanelOpen() {
    }
}
