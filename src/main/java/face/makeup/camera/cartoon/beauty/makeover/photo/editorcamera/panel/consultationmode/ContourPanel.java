/*
 * Fixes the face contour sub type to CONTOUR and reports the feature room page view as the
 * FaceContour feature through its SKU event listener.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode;

import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.LiveCamFeatureRoomPageView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;

/**
 * Contour sub type of the multi-brand consultation face contour panel.
 */
public class ContourPanel extends ConsultationSubTypePanel {
    @Override
    public ItemSubType getItemSubType() {
        return ItemSubType.CONTOUR;
    }

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return skuListener;
    }

    /**
     * Returned by getSkuEventListener. Only the page view is overridden from the base listener.
     */
    SkuPanel.SkuEventListener skuListener = new BaseSkuEventListener() {
        @Override
        public void sendFeatureRoomPageView() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.FaceContour).send();
        }
    };
}
