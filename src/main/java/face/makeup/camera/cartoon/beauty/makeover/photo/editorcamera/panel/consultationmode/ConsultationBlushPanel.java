/*
 * The blush panel of the multi-brand consultation. createLiveFilter turns the selected palette
 * colour and pattern into a one-colour effect job and applies it, waiting until the job finishes.
 * It returns the live filter, or null when there is no filter, no valid selection, no colour entry
 * or a failed apply. The blush palette adapter also decides whether flinging is allowed. The SKU
 * listener sends the Blush feature room page view on retry.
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

public final class ConsultationBlushPanel extends BaseLivePanel {
    SkuPanel.SkuEventListener skuEventListener = new SkuEventHandler() {
        @Override
        public void onRetry() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Blush).send();
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.BLUSH;
    }

    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        // The filter is fetched first because every later path returns either it or null.
        CLMakeupLiveFilter filter = camera.getApplyEffectCtrl().getLiveSession().getFilter();
        // Null means nothing to apply: either there is no live filter yet, the palette selection
        // is not selectable or no pattern is selected.
        if (filter == null || !hasValidSelection() || patternAdapter.getSelectedItem() == null) {
            return null;
        }
        // The cast relies on paletteAdapter being the ColorItemAdapter subclass that
        // createPaletteAdapter makes.
        String colorId = ((ColorItemAdapter.ColorItem) paletteAdapter.getSelectedItem()).getGuid();
        String patternId = patternAdapter.getSelectedItem().getGuid();

        // With no colour entry for the selection, the blush effect is reset and null is returned
        // instead of applying a job without colours.
        YMKPrimitiveData.ColorEntry colorName = getSelectedColor(skuUnit, getBeautyMode(), paletteAdapter);
        if (colorName == null) {
            CameraBasePanel.resetEffect(camera, getBeautyMode());
            return null;
        }

        // Blush uses exactly one colour: the selected entry, wrapped in a singleton list.
        ApplyEffectCtrl.EffectJobBuilder builder = camera.getApplyEffectCtrl().newJobBuilder()
                .setBeautyMode(getBeautyMode()).setPatternGuid(patternId).setPaletteGuid(colorId).setColors(Collections.singletonList(colorName));
        // The data center fills the job's first layer with the pattern data, so this must run
        // before build().
        PanelDataCenter.applyEffectPattern(getBeautyMode(), builder.getLayer(0));
        ApplyEffectCtrl.EffectJob job = builder.build();
        try {
            // get() blocks the calling thread until the job is applied, so the filter is returned
            // only once the effect is in place.
            camera.getApplyEffectCtrl().applyAsync(job).get();
        } catch (InterruptedException | ExecutionException e) {
            // Restores the thread's interrupt flag that catching InterruptedException cleared,
            // then treats the apply as failed.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            Log.e("MultiBrandBlushPanel", "", e);
            return null;
        }

        return filter;
    }

    @Override
    protected boolean canFling() {
        // A fling is allowed only when the selected palette entry is not one that describeItem
        // flags. The cast needs the adapter made by createPaletteAdapter.
        return paletteAdapter != null && !((MultiBrandPaletteAdapter.MultiBrandPaletteExAdapter) paletteAdapter).describeItem(paletteAdapter.getSelectedPosition());
    }

    @Override
    protected ColorItemAdapter<?, ?> createPaletteAdapter() {
        return new MultiBrandPaletteAdapter.MultiBrandPaletteExAdapter(getActivity(), SkuBeautyMode.FeatureMode.BLUSH);
    }

    @Override
    protected DataEditCenter.ColorSlotBase getColorSlot() {
        return DataEditCenterProvider.getBlush();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return this.skuEventListener;
    }
}
