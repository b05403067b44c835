/*
 * The live camera's highlight panel. It reuses the face contour panel's SKU unit builder but
 * narrows it to highlight mode. It reports HIGHLIGHT as its item subtype. Its SKU event listener
 * logs a feature room page view whenever the SKU panel retries.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel;

import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.LiveCamFeatureRoomPageView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SupportedMode;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.MakeupSetting;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;

public class CameraHighlightPanel extends FaceContourCameraPanel {
    @Override
    SkuUnit2.Builder createUnitBuilder(MakeupSetting setting) {
        // The builder accepts items of both HIGHLIGHT and HIGHLIGHT_CONTOUR subtypes, while
        // getItemSubType reports only HIGHLIGHT.
        return super.createUnitBuilder(setting)
                .setSupportedMode(SupportedMode.HIGHLIGHT)
                .setSubTypes(ItemSubType.HIGHLIGHT, ItemSubType.HIGHLIGHT_CONTOUR);
    }

    @Override
    public ItemSubType getItemSubType() {
        return ItemSubType.HIGHLIGHT;
    }


    /**
     * The listener is created once with the panel, so getSkuPanelMode hands out this same instance
     * on every call.
     */
    SkuPanel.SkuEventListener skuEventListener = new SkuPanelListener(){
        @Override
        public void onRetry() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.FaceHighlight).log();
        }
    };

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return skuEventListener;
    }

}
