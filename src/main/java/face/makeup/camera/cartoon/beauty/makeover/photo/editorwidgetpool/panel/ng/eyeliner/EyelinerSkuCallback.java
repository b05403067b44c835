/*
 * Ties the eyeliner panel into the dual SKU panel handling by returning its SKU controller as the
 * primary unit and logging an eyeliner feature page view on retry.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.eyeliner;

import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.FeatureRoomPageView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.EditingSessionPanel;

class EyelinerSkuCallback extends EditingSessionPanel.DualSkuPanelHandler {

    EyelinerSkuCallback(EyelinerPanel panel) {
        // DualSkuPanelHandler is an inner class of EditingSessionPanel, so the panel is passed as
        // its enclosing instance.
        panel.super();
        this.panel = panel;
    }

    final EyelinerPanel panel;

    @Override
    public SkuUnit2 getPrimarySkuPanel() {
        return panel.skuController;
    }

    @Override
    public void onRetry() {
        new FeatureRoomPageView(YMKFeatures.EventFeature.EyeLiner).log();
    }

    @Override
    public void onPanelOpen() {
    }
}
