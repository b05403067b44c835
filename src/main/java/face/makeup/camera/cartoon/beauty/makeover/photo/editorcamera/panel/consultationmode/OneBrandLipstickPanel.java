/*
 * Drives the lipstick consultation panel, where the user picks a color from a palette adapter and
 * a pattern from a pattern adapter. hideCloseButton turns that pair into a color job for the live
 * camera. It builds the job from the selected color and pattern IDs plus the color entries
 * resolved through the shared skuController, submits it, and waits for it before returning the
 * live filter. initColorAdapter takes the starting palette selection from skuController's current
 * palette, and the try-out listener reports a lip color page view.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.LiveCamFeatureRoomPageView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraBasePanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BasePatternAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.DataEditCenterProvider;

import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * *1 brand, with individual colors and patterns *
 */

public final class OneBrandLipstickPanel extends ConsultationPanelBase {

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.LIP_STICK;
    }

    @Override
    protected CLMakeupLiveFilter hideCloseButton() {
        final CLMakeupLiveFilter filter = cameraCtrl.getApplyEffectCtrl().liveMakeupCtrl().getMakeupFilter();
        // Returns null when no live filter exists yet or the selection is incomplete, so callers
        // get null here and on every later failure rather than a half-applied effect.
        if (filter == null || !hasValidSelection()) {
            return null;
        }

        final ColorItemAdapter.ColorItem colorItem = (ColorItemAdapter.ColorItem) colorAdapter.getSelectedItem();
        final BasePatternAdapter.PatternItem patternItem = patternAdapter.getSelectedItem();
        final String colorId = colorItem.getId();
        final String patternId = patternItem.getId();

        final List<YMKPrimitiveData.ColorEntry> colorEntries = resolveItemList(skuController, getBeautyMode(), colorAdapter);

        // Color entries come from the SKU data for the selected color; a null list means the
        // effect cannot be built, so handleMissingEffect runs and no job is submitted.
        if (colorEntries == null) {
            CameraBasePanel.handleMissingEffect(cameraCtrl, getBeautyMode());
            return null;
        }

        final ApplyEffectCtrl.PaletteEffectParams effectParams = new ApplyEffectCtrl.PaletteEffectParams.ParamsBuilder()
                .withBeautyMode(getBeautyMode())
                .withPaletteGuid(colorId)
                .withPatternGuid(patternId)
                .buildParams();

        final ApplyEffectCtrl.ColorJobBuilder effectJobBuilder = cameraCtrl.getApplyEffectCtrl().newColorJobBuilder().withBeautyMode(getBeautyMode())
                .withPatternId(patternId)
                .withColorPatternId(colorId)
                .withColors(colorEntries)
                .withEffectSetting(PanelDataCenter.getApplyParams(effectParams));
        // The builder is given index 0 and passed to updateApplySetting before buildJob, so any
        // settings that call adds are part of the built job.
        PanelDataCenter.updateApplySetting(getBeautyMode(), effectJobBuilder.withIndex(0));
        final ApplyEffectCtrl.ColorJob effectJob = effectJobBuilder.buildJob();

        try {
            // get() blocks the calling thread until the job finishes; an interrupt or a failed job
            // is logged and yields null instead of the filter.
            cameraCtrl.getApplyEffectCtrl().submitJob(effectJob).get();
        } catch (InterruptedException | ExecutionException e1) {
            Log.e("OneBrandLipstickPanel", "", e1);
            return null;
        }

        return filter;
    }

    protected boolean hasSelectedColor() {
        // True only when an adapter exists and describeItem reports false for the selected
        // position; the cast assumes colorAdapter is a LipstickPaletteAdapter.
        return colorAdapter != null && !((OneBrandPaletteAdapter.LipstickPaletteAdapter) colorAdapter).describeItem(colorAdapter.getSelectedPosition());
    }

    @Override
    protected ColorItemAdapter<?, ?> getSecondaryController() {
        // Each call builds a new adapter rather than returning a cached one.
        return new OneBrandPaletteAdapter.LipstickPaletteAdapter(getActivity());
    }


    @Override
    void initColorAdapter() {
        super.initColorAdapter();
        // The selection is cleared first so that only the position of skuController's palette ends
        // up selected.
        colorAdapter.clearSelection();
        colorAdapter.setSelectedPosition(colorAdapter.positionOf(skuController.getPalette()));
        categoryFlipper.setAdapter(colorAdapter);
        colorAdapter.notifyItemsChanged();
    }

    @Override
    protected DataEditCenter.ColorSlotBase getEditCenter() {
        return DataEditCenterProvider.getLipstick();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return skuListener;
    }

    /**
     * Created once per panel instance, and getSkuPanelMode returns this same object on every call.
     */
    SkuPanel.SkuEventListener skuListener = new TryoutListener() {
        @Override
        public void onTryout() {
            LiveCamFeatureRoomPageView liveCamFeatureRoomPageView = new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.LipColor);
            liveCamFeatureRoomPageView.send();
        }
    };
}
