/*
 * Eyeliner panel for consultation mode, built on the base class's color and pattern adapters.
 * hideCloseButton builds a one-color effect job from the current palette, the current pattern and
 * the first color resolved for the SKU, then blocks until the live filter has applied it. Flinging
 * is allowed only when describeItem reports false for the selected palette row.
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
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BasePatternAdapter.PatternItem;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter.ColorItem;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.DataEditCenterProvider;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

final public class EyelinerPanel extends ConsultationPanelBase {

    @Override
    public BeautyMode getBeautyMode(){ return BeautyMode.EYE_LINES; }

    @Override
    protected CLMakeupLiveFilter hideCloseButton() {

        // Returns null when there is no live filter, no valid selection or a failed job.
        final CLMakeupLiveFilter filter = applyEffectCtrl.getLiveCtrl().getFilter();

        // If effect filter is available and sku is applied
        if (filter != null && hasValidSelection()) {
            // The palette id and the pattern id come from the current items of the base class's
            // two adapters.
            String paletteId = ((ColorItem) colorAdapter.getCurrentItem()).getPaletteGuid();
            String patternId = patternAdapter.getCurrentItem().getGuid();

            // When no color entry resolves, a not-available message is shown and no job is
            // submitted.
            YMKPrimitiveData.ColorEntry colorEntry = resolveFirstItem(skuController, getBeautyMode(), colorAdapter);
            if(colorEntry==null){
                CameraBasePanel.showNotAvailable(camera, getBeautyMode());
                return null;
            }
            List<YMKPrimitiveData.ColorEntry> intensities = Collections.singletonList(colorEntry);

            ApplyEffectCtrl.EffectJobBuilder builder = applyEffectCtrl.newJobBuilder()
                    .setMode(getBeautyMode())
                    .setPatternId(patternId)
                    .setPaletteId(paletteId)
                    .setColors(intensities);
            // Effect pattern data is registered from the builder's first effect before the job is
            // built.
            PanelDataCenter.applyEffectPattern(getBeautyMode(), builder.effectAt(0));
            ApplyEffectCtrl.EffectJob job = builder.build();

            try {
                // Blocks until the job completes; on interruption or failure the error is logged
                // and null is returned.
                applyEffectCtrl.submit(job).get();
            } catch (InterruptedException | ExecutionException e) {
                Log.e("OneBrandEyelinerPanel", "", e);
                return null;
            }

            return filter;
        }

        return null;
    }

    @Override
    protected ColorItemAdapter<?, ?> getSecondaryController() {
        // Each call returns a new palette adapter for the eye-line feature. canFling casts
        // colorAdapter to this type, so the two must stay the same type.
        return new OneBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.EYE_LINE);
    }

    @Override
    protected DataEditCenter.ColorSlotBase getEditCenter() {
        return DataEditCenterProvider.getEyeLines();
    }

    /**
     * Logs a feature page view for eyeliner when the SKU panel opens.
     */
    SkuPanel.SkuEventListener listener = new TryoutListener() {
        @Override
        public void onPanelOpen() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.EyeLiner).log();
        }
    };

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return listener;
    }
    @Override
    protected boolean canFling() {
        // A fling is allowed only when colorAdapter exists and describeItem returns false for its
        // selected position.
        return colorAdapter!=null && !((OneBrandPaletteAdapter.LivePaletteAdapter)colorAdapter).describeItem(colorAdapter.getSelectedPosition());
    }
}
