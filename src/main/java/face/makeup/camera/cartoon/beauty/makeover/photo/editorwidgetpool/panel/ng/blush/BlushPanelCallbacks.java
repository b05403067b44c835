/*
 * Connects BlushPanel to EditingSessionPanel's dual SKU panel handling: it returns the panel's
 * skuUnit2 as the primary SKU panel, sends a blush page-view event when asked to log, and does
 * nothing when the panel opens.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.blush;

import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.FeatureRoomPageView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.EditingSessionPanel;

class BlushPanelCallbacks extends EditingSessionPanel.DualSkuPanelHandler {

    final BlushPanel panel;

    BlushPanelCallbacks(BlushPanel blushPanel) {
        // The qualified super call makes the given panel the enclosing instance of this inner
        // handler class.
        blushPanel.super();
        panel = blushPanel;
    }

    @Override
    public SkuUnit2 getPrimarySkuPanel() {
        return this.panel.skuUnit2;
    }

    @Override
    public void logPageView() {
        new FeatureRoomPageView(YMKFeatures.EventFeature.Blush).send();
    }

    @Override
    public void onPanelOpen() {
    }
}
