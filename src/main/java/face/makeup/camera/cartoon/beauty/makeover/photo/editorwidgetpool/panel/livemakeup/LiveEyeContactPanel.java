package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup;

import com.pf.ymk.model.BeautyMode;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.LiveCamFeatureRoomPageView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;

/**
 * Live camera eye colour (contact lens) panel: the selected colour with the selected lens pattern.
 */
public final class LiveEyeContactPanel extends BaseLiveMakeupPanel {

    /**
     * Retrying logs a feature-room page view for this feature.
     */
    private final SkuPanel.SkuEventListener listener = new BasePanelListener() {
        @Override
        public void onRetry() {
            new LiveCamFeatureRoomPageView(getBeautyMode().getEventFeature()).log();
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_CONTACT;
    }

    @Override
    void applyEffect() {
        applySelectedColor();
    }

    /**
     * The lens patterns, with a "none" entry first.
     */
    @Override
    BaseLivePatternAdapter createAdapter() {
        return new LiveEyeContactPatternAdapter(getActivity(), getBeautyMode());
    }

    @Override
    DataEditCenter.ColorSlotBase getDataEditor() {
        return DataEditCenterProvider.getEyeContact();
    }

    @Override
    public SkuPanel.SkuEventListener getListener() {
        return listener;
    }
}
