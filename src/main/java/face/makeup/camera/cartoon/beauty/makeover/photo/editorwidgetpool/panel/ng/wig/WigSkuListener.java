/*
 * Supplies the wig panel's SKU panel state, reporting its skuUnit2 as the primary SKU panel and
 * sending a wig feature-room page view.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.wig;

import android.support.annotation.NonNull;

import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.FeatureRoomPageView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.EditingSessionPanel;

class WigSkuListener extends EditingSessionPanel.DualSkuPanelHandler {
    @NonNull
    final WigPanel wigPanel;
    WigSkuListener(@NonNull WigPanel wigPanel) {
        // DualSkuPanelHandler is an inner class of EditingSessionPanel, so the wig panel is passed
        // as its enclosing instance.
        wigPanel.super();
        this.wigPanel = wigPanel;
    }
    @Override
    public SkuUnit2 getPrimarySkuPanel() {
        return wigPanel.skuUnit2;
    }
    @Override
    public void sendPageViewEvent() {
        new FeatureRoomPageView(YMKFeatures.EventFeature.Wig).send();
    }
}
