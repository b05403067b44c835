/*
 * Consultation panel for the highlight subtype: it reports HIGHLIGHT as its item subtype and gives
 * the SKU panel a listener that sends a face-highlight feature-room page view.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode;

import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.LiveCamFeatureRoomPageView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;

public class HighlightPanel2 extends ConsultationSubTypePanel {

    @Override
    public ItemSubType getItemSubType() {
        return ItemSubType.HIGHLIGHT;
    }

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return skuListener;
    }

    /**
     * Only the page-view report is overridden here, so all other event handling is inherited from
     * BaseSkuEventListener.
     */
    SkuPanel.SkuEventListener skuListener = new ConsultationBasePanel.BaseSkuEventListener() {
        @Override
        public void sendFeatureRoomPageView() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.FaceHighlight).send();
        }
    };
}
