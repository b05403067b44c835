/*
 * The lipstick panel of the multi-brand consultation. applyLiveEffect reads the selected colour
 * and pattern and builds effect params from their guids. The data center turns those params into
 * the job's effect setting. The job is applied with the colour entries of the SKU item, and the
 * call waits for it to finish. setupPaletteAdapter fills the lipstick palette from the SKU unit's
 * palettes. The SKU listener sends the LipColor feature room page view.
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

public final class ConsultationLipstickPanel extends ConsultationPatternPanel {

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.LIP_STICK;
    }

    @Override
    protected CLMakeupLiveFilter applyLiveEffect() {
        // Returns null when there is no live filter or hasValidSelection rejects the selected
        // palette entry.
        CLMakeupLiveFilter clMakeupLiveFilter = applyEffectCtrl.getLiveCtrl().getFilter();
        if (clMakeupLiveFilter == null || !hasValidSelection()) {
            return null;
        }

        ColorItemAdapter.ColorItem colorItem = (ColorItemAdapter.ColorItem) paletteAdapter.getSelectedItem();
        // The pattern adapter may be missing; either that or no selected pattern means nothing is
        // applied.
        BasePatternAdapter.PatternItem patternItem = patternAdapter == null ? null : patternAdapter.getSelectedItem();
        if (patternItem == null) {
            return null;
        }

        String colorId = colorItem.getGuid();
        String styleName = patternItem.getGuid();

        // Unlike blush, lipstick passes the whole list of colour entries. A null list is reported
        // through onColorDataMissing and nothing is applied.
        List<YMKPrimitiveData.ColorEntry> colorEntries = getColorEntries(skuUnit, getBeautyMode(), paletteAdapter);
        if (colorEntries == null) {
            CameraBasePanel.onColorDataMissing(camera, getBeautyMode());
            return null;
        }

        // These params carry only the mode and the two guids; PanelDataCenter.createEffectParams
        // derives the job's effect setting from them.
        ApplyEffectCtrl.EffectParams effectParams = new ApplyEffectCtrl.EffectParams.EffectParamsBuilder()
                .setBeautyMode(getBeautyMode())
                .paletteGuid(colorId)
                .patternGuid(styleName)
                .build();

        ApplyEffectCtrl.EffectJobBuilder jobBuilder = applyEffectCtrl.newEffectJobBuilder()
                .setBeautyMode(getBeautyMode())
                .setPatternGuid(styleName)
                .setPaletteGuid(colorId)
                .setColors(colorEntries)
                .setEffectSetting(PanelDataCenter.createEffectParams(effectParams));

        // The pattern data goes into the first effect before build(); after build() the job is
        // fixed.
        PanelDataCenter.applyEffectPattern(getBeautyMode(), jobBuilder.effectAt(0));
        ApplyEffectCtrl.EffectJob job = jobBuilder.build();
        try {
            // Waits for the apply to finish; a failure or interrupt is logged and yields null.
            applyEffectCtrl.applyEffect(job).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e("MultiBrandLipstickPanel", "", e);
            return null;
        }
        return clMakeupLiveFilter;
    }

    @Override
    protected boolean hasValidSelection() {
        // A selection is valid only when the lipstick adapter's describeItem does not flag the
        // selected position. The cast needs the adapter from createPaletteAdapter.
        return paletteAdapter != null
                && !((MultiBrandPaletteAdapter.LipstickPaletteAdapter) paletteAdapter).describeItem(paletteAdapter.getSelectedPosition());
    }

    @Override
    protected ColorItemAdapter<?, ?> createPaletteAdapter() {
        return new MultiBrandPaletteAdapter.LipstickPaletteAdapter(getActivity());
    }

    @Override
    void setupPaletteAdapter() {
        // The adapter is bound through a new SkuUnit over the same SKU panel before its items are
        // replaced.
        new SkuUnit(skuUnit.getSkuPanel()).bindItem(paletteAdapter);
        paletteAdapter.clear();

        // Old items are cleared first, then the SKU unit's palettes are set. After that the
        // adapter is attached to the main list and its listeners are added.
        paletteAdapter.setItems(skuUnit.getPalettes());
        mainRecyclerView.setAdapter(paletteAdapter);
        setupPaletteListeners();
    }

    @Override
    protected DataEditCenter.ColorSlotBase getColorSlot() {
        return DataEditCenterProvider.getLipstick();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return skuListener;
    }

    /**
     * Created with the panel; getSkuEventListener always returns this one instance.
     */
    SkuPanel.SkuEventListener skuListener = new ConsultationBasePanel.BaseSkuEventListener() {
        @Override
        public void sendFeatureRoomPageView() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.LipColor).send();
        }
    };
}
