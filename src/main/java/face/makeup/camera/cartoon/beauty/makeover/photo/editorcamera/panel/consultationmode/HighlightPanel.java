/*
 * Highlight version of the contour panel: it reports the highlight item subtype and gives the SKU
 * panel a tryout listener that sends a live-cam page-view event for face highlight.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode;

import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.LiveCamFeatureRoomPageView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;

public class HighlightPanel extends OneBrandContourPanel {
    /**
     * Created once per panel instance, so getSkuPanelMode returns this same listener on every
     * call.
     */
    SkuPanel.SkuEventListener listener = new TryoutListener() {
        @Override
        public void sendTryoutEvent() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.FaceHighlight).send();
        }
    };

    @Override
    public ItemSubType getItemSubType() {
        return ItemSubType.HIGHLIGHT;
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return listener;
    }
}
