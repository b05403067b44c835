/*
 * Highlight variant of the face contour panel. Its SKU unit covers both the highlight and
 * highlight-contour subtypes, while it reports HIGHLIGHT as its own subtype. SKU panel events go
 * to a dual-panel handler whose primary panel is this panel's skuUnit and whose retry sends a
 * FaceHighlight page-view event.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.facecontour;

import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.FeatureRoomPageView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;

public class FaceHighlightPanel extends FaceContourPanel {
    private final SkuPanel.SkuEventListener skuCallback = new DualSkuPanelHandler() {
        @Override
        public SkuUnit2 getPrimarySkuPanel() {
            return skuUnit;
        }

        @Override
        public void onRetry() {
            new FeatureRoomPageView(YMKFeatures.EventFeature.FaceHighlight).send();
        }
    };

    @Override
    protected SkuUnit2.Builder createSkuUnitBuilder() {
        // Adds both subtypes on top of the parent builder's settings.
        return super.createSkuUnitBuilder().setSubTypes(ItemSubType.HIGHLIGHT, ItemSubType.HIGHLIGHT_CONTOUR);
    }

    @Override
    public ItemSubType getItemSubType() {
        return ItemSubType.HIGHLIGHT;
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelState() {
        return skuCallback;
    }
}
