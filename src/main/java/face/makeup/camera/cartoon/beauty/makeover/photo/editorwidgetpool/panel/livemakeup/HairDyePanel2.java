/*
 * Live camera hair colour panel that fixes its mode to hair dye, applies the chosen colour as its
 * effect, supplies no colour-slot editor, and hands the base panel a listener whose retry logs a
 * page view.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup;

import com.pf.ymk.model.BeautyMode;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.LiveCamFeatureRoomPageView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;

/**
 * Live camera hair colour panel (the plain, non-SKU one): the selected hair colour.
 */
public final class HairDyePanel2 extends BaseLiveMakeupPanel {

    /**
     * Retrying logs a feature-room page view for this feature.
     */
    private final SkuPanel.SkuEventListener listener = new BasePanelListener() {
        @Override
        public void onRetry() {
            // The event feature comes from the hair dye mode that getBeautyMode returns below.
            new LiveCamFeatureRoomPageView(getBeautyMode().getEventFeature()).log();
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.HAIR_DYE;
    }

    @Override
    void applyEffect() {
        // Uses the inherited selected-colour path rather than a colour-slot editor.
        applySelectedColor();
    }

    @Override
    DataEditCenter.ColorSlotBase getDataEditor() {
        return null;
    }

    @Override
    public SkuPanel.SkuEventListener getListener() {
        return listener;
    }
}
