/*
 * Drives the live face-contour try-on of a one-brand consultation. The panel reports the
 * FACE_CONTOUR beauty mode and the CONTOUR sub type, takes its colour slot from
 * DataEditCenterProvider for that sub type, and builds a palette adapter for the secondary list.
 * Choosing a palette sets the primary adapter's position and then runs the filter task.
 * hideCloseButton reads the selected palette and pattern GUIDs and one resolved colour, builds a
 * single effect job, waits for it and returns the live filter.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.LiveCamFeatureRoomPageView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraBasePanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BasePatternAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.DataEditCenterProvider;

import java.util.Collections;
import java.util.concurrent.ExecutionException;

/**
 * One-brand consultation face contour panel (the contour sub type; HighlightPanel is the highlight
 * one): the brand's palette and its contour patterns.
 */
public class OneBrandContourPanel extends ConsultationPanelBase {
    /**
     * Shared listener handed out by getSkuPanelMode. Only onRetry is overridden, and each retry
     * sends a face-contour feature-room page view.
     */
    SkuPanel.SkuEventListener panelListener = new TryoutListener() {
        @Override
        public void onRetry() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.FaceContour).send();
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.FACE_CONTOUR;
    }

    public ItemSubType getItemSubType() {
        return ItemSubType.CONTOUR;
    }

    @Override
    DataEditCenter.ColorSlotBase getEditCenter() {
        return DataEditCenterProvider.getFaceContour(getItemSubType());
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return panelListener;
    }

    /**
     * The highlight feature mode is picked only when getItemSubType() returns HIGHLIGHT, as an
     * override could. With the CONTOUR value returned here, the contour-pattern mode is used.
     */
    @Override
    protected ColorItemAdapter<?, ?> getSecondaryController() {
        return new OneBrandPaletteAdapter.LivePaletteExAdapter(getActivity(), getItemSubType() == ItemSubType.HIGHLIGHT
                ? SkuBeautyMode.FeatureMode.FACE_HIGHLIGHT : SkuBeautyMode.FeatureMode.FACE_CONTOUR_PATTERN);
    }

    @Override
    protected void selectPalette(int index) {
        final ColorItemAdapter<?, ?> palette = getPrimaryController();
        // A null primary adapter or a negative index returns at once, so no filter task runs.
        // Otherwise the position is set first, so runFilterTask already sees the new palette.
        if (palette == null || index < 0) {
            return;
        }
        palette.setSelectedPosition(index);
        runFilterTask();
    }

    @Override
    protected CLMakeupLiveFilter hideCloseButton() {
        // A null applyEffectCtrl gives a null filter, which the guard below turns into an early
        // null return.
        final CLMakeupLiveFilter filter = applyEffectCtrl == null ? null : applyEffectCtrl.getLiveSession().getFilter();
        final ColorItemAdapter<?, ?> palette = getPrimaryController();
        final OneBrandPatternAdapter patterns = getPatternAdapter();
        if (filter == null || palette == null || patterns == null || !hasValidSelection()) {
            return null;
        }
        final String paletteGuid = ((ColorItemAdapter.ColorItem) palette.getSelectedItem()).getGuid();
        final String patternGuid = patterns.getSelectedItem().getGuid();
        final YMKPrimitiveData.ColorEntry color = resolveFirstItem(skuController, getBeautyMode(), palette);
        // Without a colour the effect is removed instead of keeping a stale one.
        if (color == null) {
            CameraBasePanel.removeEffect(camera, getBeautyMode());
            return null;
        }
        // The category is the sub type's name, and the colour list holds exactly the one resolved
        // entry.
        final ApplyEffectCtrl.EffectJob job = applyEffectCtrl.newEffectBuilder(getBeautyMode())
                .setPatternGuid(patternGuid)
                .setPaletteGuid(paletteGuid)
                .setCategoryGuid(getItemSubType().getName())
                .setColors(Collections.singletonList(color))
                .build();
        try {
            // get() blocks until the apply job has finished, so the filter is returned only
            // afterwards. An interrupt or a failure inside the job is logged and yields null
            // without removing the effect.
            applyEffectCtrl.apply(job).get();
            return filter;
        } catch (InterruptedException | ExecutionException e) {
            Log.e(getClass().getSimpleName(), "apply contour", e);
            return null;
        }
    }
}
