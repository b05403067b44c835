/*
 * Blush version of the one-brand panel: it fixes the beauty mode to BLUSH, reads blush edit data,
 * and builds a single-color blush effect from the selected palette and pattern. Its effect step
 * runs on the background task started by runFilterTask and blocks until the camera has applied the
 * job. It returns the live filter for the main-thread callback, or null when there is nothing to
 * apply. Its panel listener also sends a feature-room page view on each resume.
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

public final class OneBrandBlushPanel extends ConsultationPanelBase {
    /**
     * onRetry runs from the base panel's onResume; tryout events come from the inherited
     * onPanelOpen.
     */
    SkuPanel.SkuEventListener panelListener = new TryoutListener() {
        @Override
        public void onRetry() {
            LiveCamFeatureRoomPageView liveCamFeatureRoomPageView = new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Blush);
            liveCamFeatureRoomPageView.send();
        }
    };

    @Override
    protected DataEditCenter.ColorSlotBase getEditCenter() {
        return DataEditCenterProvider.getBlush();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return this.panelListener;
    }

    @Override
    protected boolean canFling() {
        // Flings are off when there is no color adapter, or when describeItem is true for the
        // selected position.
        return this.colorAdapter != null && !((OneBrandPaletteAdapter.LivePaletteExAdapter) this.colorAdapter).describeItem(this.colorAdapter.getSelectedPosition());
    }

    @Override
    protected CLMakeupLiveFilter hideCloseButton() {
        // With no live filter or no valid selection, nothing is applied and the callback receives
        // null.
        CLMakeupLiveFilter filter = this.camera.getApplyEffectCtrl().getLiveCtrl().getLiveFilter();
        if (filter == null || !hasValidSelection()) {
            return null;
        }
        String paletteGuid = ((ColorItemAdapter.ColorItem) this.colorAdapter.getSelectedItem()).getGuid();
        String patternGuid = this.patternAdapter.getSelectedItem().getGuid();
        YMKPrimitiveData.ColorEntry colorEntry = resolveFirstItem(this.skuController, getBeautyMode(), this.colorAdapter);
        // With no color to apply, the blush effect is removed instead of applied.
        if (colorEntry == null) {
            CameraBasePanel.removeEffect(this.camera, getBeautyMode());
            return null;
        }
        ApplyEffectCtrl.EffectJobBuilder builder = this.camera.getApplyEffectCtrl().newEffectJobBuilder().setBeautyMode(getBeautyMode())
                .setPatternGuid(patternGuid).setPaletteGuid(paletteGuid).setColors(Collections.singletonList(colorEntry));
        // Pattern settings are written into the first effect of the job before it is built.
        PanelDataCenter.applyEffectPattern(getBeautyMode(), builder.getEffectAt(0));
        ApplyEffectCtrl.EffectJob job = builder.build();
        try {
            // Blocks this background thread until the camera finishes the job; a failure or
            // interruption is logged and returns null.
            this.camera.getApplyEffectCtrl().apply(job).get();
            return filter;
        } catch (InterruptedException | ExecutionException e) {
            Log.e("OneBrandBlushPanel", "", e);
            return null;
        }
    }

    @Override
    protected ColorItemAdapter<?, ?> getSecondaryController() {
        // Creates a new adapter on each call.
        return new OneBrandPaletteAdapter.LivePaletteExAdapter(getActivity(), SkuBeautyMode.FeatureMode.BLUSH);
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.BLUSH;
    }
}
