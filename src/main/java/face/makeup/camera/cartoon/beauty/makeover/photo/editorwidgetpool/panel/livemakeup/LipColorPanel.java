/*
 * Lipstick settings for the shared live makeup panel: the mode LIP_STICK, the lipstick colour slot
 * as editor, and a SKU listener. Applying uses the base class's common colour path.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup;

import com.pf.ymk.model.BeautyMode;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.LiveCamFeatureRoomPageView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;

/**
 * Live camera lip colour panel: the selected lipstick colour with the selected lip texture.
 */
public final class LipColorPanel extends BaseLiveMakeupPanel {

    /**
     * Retrying logs a feature-room page view for this feature.
     */
    private final SkuPanel.SkuEventListener listener = new BasePanelListener() {
        @Override
        public void onRetry() {
            // The feature is read from getBeautyMode, so the logged feature follows whatever mode
            // this panel reports.
            new LiveCamFeatureRoomPageView(getBeautyMode().getEventFeature()).log();
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.LIP_STICK;
    }

    @Override
    void applyEffect() {
        // No job is built here, unlike the blush and eyebrow panels.
        applySelectedColor();
    }

    @Override
    DataEditCenter.ColorSlotBase getDataEditor() {
        // The slot is fetched from the provider on each call, not cached.
        return DataEditCenterProvider.getLipstick();
    }

    @Override
    public SkuPanel.SkuEventListener getListener() {
        return listener;
    }
}
