/*
 * Connects SKU panel events to FaceFoundationPanel: showing the panel logs a Foundation feature
 * page view, and the primary SKU panel is the panel's eyelashesMenu.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.foundation;

import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.FeatureRoomPageView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.EditingSessionPanel;

class FoundationSkuPanelListener extends EditingSessionPanel.DualSkuPanelHandler {
    final FaceFoundationPanel panel;

    FoundationSkuPanelListener(FaceFoundationPanel panel) {
        // DualSkuPanelHandler is an inner class of EditingSessionPanel, so this binds the handler
        // to the given panel instance.
        panel.super();
        this.panel = panel;
    }

    @Override
    public void onPanelView() {
        new FeatureRoomPageView(YMKFeatures.EventFeature.Foundation).log();
    }

    @Override
    public SkuUnit2 getPrimarySkuPanel() {
        return panel.eyelashesMenu;
    }
}
