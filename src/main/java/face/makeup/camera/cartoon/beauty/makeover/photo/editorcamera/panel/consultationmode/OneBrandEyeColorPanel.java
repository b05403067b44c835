/*
 * Drives the live coloured-lens try-on of a one-brand consultation. The panel reports the
 * EYE_CONTACT beauty mode, has no colour slot, and builds an EYE_CONTACT palette adapter for the
 * secondary list. hideCloseButton builds one effect job from only the selected pattern and palette
 * GUIDs, with no colour list or category. It waits for that job and returns the live filter.
 * Retrying from the SKU panel sends an eye-colour page-view event.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.LiveCamFeatureRoomPageView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraBasePanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BasePatternAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;

import java.util.concurrent.ExecutionException;

/**
 * One-brand consultation panel of coloured contact lenses: the brand's lens colours and lens
 * patterns.
 */
public class OneBrandEyeColorPanel extends ConsultationPanelBase {
    SkuPanel.SkuEventListener panelListener = new TryoutListener() {
        @Override
        public void onRetry() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.EyeColor).send();
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_CONTACT;
    }

    /** Lenses carry no colour slot of their own: the pattern is the lens. */
    @Override
    DataEditCenter.ColorSlotBase getEditCenter() {
        return null;
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return panelListener;
    }

    @Override
    protected ColorItemAdapter<?, ?> getSecondaryController() {
        return new OneBrandPaletteAdapter.LivePaletteExAdapter(getActivity(), SkuBeautyMode.FeatureMode.EYE_CONTACT);
    }

    @Override
    protected void selectPalette(int index) {
        final ColorItemAdapter<?, ?> palette = getPrimaryController();
        // A null primary adapter or a negative index returns before anything changes. Otherwise
        // the position is set before runFilterTask, so the task works on the new lens colour.
        if (palette == null || index < 0) {
            return;
        }
        palette.setSelectedPosition(index);
        runFilterTask();
    }

    @Override
    protected CLMakeupLiveFilter hideCloseButton() {
        final CLMakeupLiveFilter filter = applyEffectCtrl == null ? null : applyEffectCtrl.getLiveSession().getFilter();
        final ColorItemAdapter<?, ?> palette = getPrimaryController();
        final OneBrandPatternAdapter patterns = getPatternAdapter();
        // The pattern's selected item is checked for null here because its GUID is read straight
        // into the builder. A missing filter, adapter or valid selection also returns null before
        // any job exists.
        if (filter == null || palette == null || patterns == null || patterns.getSelectedItem() == null || !hasValidSelection()) {
            return null;
        }
        final ApplyEffectCtrl.EffectJob job = applyEffectCtrl.newEffectBuilder(getBeautyMode())
                .setPatternGuid(patterns.getSelectedItem().getGuid())
                .setPaletteGuid(((ColorItemAdapter.ColorItem) palette.getSelectedItem()).getGuid())
                .build();
        try {
            // get() blocks until the job completes, so a returned filter means the lens job has
            // finished.
            applyEffectCtrl.apply(job).get();
            return filter;
        } catch (InterruptedException | ExecutionException e) {
            Log.e("OneBrandEyeColorPanel", "apply lens", e);
            // On an interrupt or a job failure the lens effect is cleared from the camera, and
            // null tells the caller that nothing was applied.
            CameraBasePanel.clearEffect(camera, getBeautyMode());
            return null;
        }
    }
}
