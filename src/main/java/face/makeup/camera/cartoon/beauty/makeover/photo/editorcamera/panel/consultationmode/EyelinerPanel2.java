/*
 * Applies the eyeliner effect for the live camera. The pattern selected in the pattern adapter and
 * one color resolved from the SKU unit and palette adapter form a single-color effect job, which
 * is applied and waited on. The palette adapter is a brand palette adapter in eye line mode, and
 * that adapter also judges whether the selection is valid.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.LiveCamFeatureRoomPageView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraBasePanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BasePatternAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.DataEditCenterProvider;

import java.util.Collections;
import java.util.concurrent.ExecutionException;

public final class EyelinerPanel2 extends BaseLivePanel {

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LINES;
    }

    @Override
    protected CLMakeupLiveFilter hideCloseButton() {
        // Returns the filter in use before this apply. It returns null when nothing was applied,
        // including when no color entry resolves, in which case the eyeliner effect is also
        // cleared.
        CLMakeupLiveFilter backup = applyEffectCtrl.getLiveCtrl().getLiveFilter();
        if (backup == null || !isPatternSelectable()) {
            return null;
        }

        String colorId = ((ColorItemAdapter.ColorItem) this.paletteAdapter.getSelectedItem()).getId();
        // Unlike the eyelash panel, the pattern is taken from the pattern adapter's selection.
        String patternId = this.patternAdapter.getSelectedItem().getId();
        YMKPrimitiveData.ColorEntry colorEntry = getSelectedColor(skuUnit, getBeautyMode(), this.paletteAdapter);
        if (colorEntry == null) {
            CameraBasePanel.clearEffect(camera, getBeautyMode());
            return null;
        }
        ApplyEffectCtrl.EffectJobBuilder builder = camera
                .getApplyEffectCtrl()
                .newJob(getBeautyMode())
                .setPattern(patternId)
                .setPalette(colorId)
                .setColors(Collections.singletonList(colorEntry));

        PanelDataCenter.applyEffectPattern(getBeautyMode(), builder.getEffectParam(0));

        ApplyEffectCtrl.EffectJob effectJob = builder.build();
        try {
            // Blocks until the effect job finishes. An interrupt or a failure is logged and null
            // is returned.
            applyEffectCtrl.applyEffect(effectJob).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e("MultiBrandEyelinerPanel", "", e);
            return null;
        }

        return backup;
    }

    @Override
    protected boolean hasInvalidSelection() {
        // True only when an adapter exists and rejects its own selected position.
        return this.paletteAdapter != null && !((MultiBrandPaletteAdapter.LivePaletteAdapter) this.paletteAdapter).isValidPosition(this.paletteAdapter.getSelectedPosition());
    }

    @Override
    protected ColorItemAdapter<?, ?> createAdapter() {
        return new MultiBrandPaletteAdapter.LivePaletteAdapter(this.getActivity(), SkuBeautyMode.FeatureMode.EYE_LINE);
    }

    @Override
    protected DataEditCenter.ColorSlotBase createEditCenter() {
        return DataEditCenterProvider.getEyeLines();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return skuListener;
    }

    /**
     * Retry sends a feature room page view for eyeliner.
     */
    SkuPanel.SkuEventListener skuListener = new BaseSkuEventListener() {
        @Override
        public void onRetry() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.EyeLiner).send();
        }
    };
}
