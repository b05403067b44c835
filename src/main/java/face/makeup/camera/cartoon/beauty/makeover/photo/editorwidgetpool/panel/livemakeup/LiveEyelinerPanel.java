/*
 * Ties the live camera's eyeliner panel to the EYE_LINES mode: applying an effect goes to the
 * inherited applySelectedColor, the data editor is the eye-lines slot, and the SKU listener logs a
 * feature-room page view whenever a retry is reported.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup;

import com.pf.ymk.model.BeautyMode;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.LiveCamFeatureRoomPageView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;

/**
 * Live camera eyeliner panel: the selected colour with the selected liner pattern.
 */
public final class LiveEyelinerPanel extends BaseLiveMakeupPanel {

    /**
     * Retrying logs a feature-room page view for this feature.
     */
    private final SkuPanel.SkuEventListener listener = new BasePanelListener() {
        @Override
        public void onRetry() {
            // The feature comes from getBeautyMode on each retry, so it always follows EYE_LINES.
            new LiveCamFeatureRoomPageView(getBeautyMode().getEventFeature()).log();
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LINES;
    }

    @Override
    void applyEffect() {
        applySelectedColor();
    }

    @Override
    DataEditCenter.ColorSlotBase getDataEditor() {
        return DataEditCenterProvider.getEyeLines();
    }

    @Override
    public SkuPanel.SkuEventListener getListener() {
        return listener;
    }
}
