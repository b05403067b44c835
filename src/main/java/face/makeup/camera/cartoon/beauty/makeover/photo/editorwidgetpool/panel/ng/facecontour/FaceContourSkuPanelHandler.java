/*
 * Connects the face-contour panel to the editing session's dual-SKU handling. It offers that
 * panel's skuUnit as the primary SKU panel and sends a FaceContourPattern page-view event when
 * asked to report.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.facecontour;

import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.FeatureRoomPageView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.EditingSessionPanel;

class FaceContourSkuPanelHandler extends EditingSessionPanel.DualSkuPanelHandler {
    final FaceContourPanel faceContourPanel;

    FaceContourSkuPanelHandler(FaceContourPanel activitycontroller) {
        // DualSkuPanelHandler is an inner class, so the panel is passed as its enclosing instance
        // and is also kept in the field.
        activitycontroller.super();
        this.faceContourPanel = activitycontroller;
    }

    @Override
    public SkuUnit2 getPrimarySkuPanel() {
        // Reads skuUnit at call time, so the result tracks whatever unit the panel currently
        // holds.
        return this.faceContourPanel.skuUnit;
    }

    @Override
    public void reportPageView() {
        (new FeatureRoomPageView(YMKFeatures.EventFeature.FaceContourPattern)).send();
    }
}
