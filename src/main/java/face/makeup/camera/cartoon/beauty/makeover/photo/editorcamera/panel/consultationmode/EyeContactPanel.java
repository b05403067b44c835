/*
 * Applies coloured contact lenses live. The palette adapter is built for the eye contact feature
 * mode, and the pattern list comes from the eye colour pattern adapter. createLiveFilter combines
 * the selected palette guid and pattern guid into one EYE_CONTACT job, waits for it and returns
 * the live filter. It returns null when anything is missing or the job fails. The SKU listener
 * reports page views as the EyeColor feature.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode;

import android.support.v7.widget.RecyclerView;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.LiveCamFeatureRoomPageView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraBasePanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BasePatternAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;

import java.util.concurrent.ExecutionException;

/**
 * Multi-brand consultation panel of coloured contact lenses: the lens colours in the main list and
 * the lens patterns in the sub menu.
 */
public class EyeContactPanel extends BaseLivePanel {
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_CONTACT;
    }

    @Override
    protected ColorItemAdapter<?, ?> createPaletteAdapter() {
        return new MultiBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.EYE_CONTACT);
    }

    @Override
    protected MultiBrandPatternAdapter createPatternAdapter(RecyclerView recyclerView) {
        return new MultiBrandPatternAdapter.LiveEyeColorPatternAdapter(this, recyclerView);
    }

    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        final CLMakeupLiveFilter filter = applyEffectCtrl == null ? null : applyEffectCtrl.getLiveSession().getFilter();
        // A filter, a valid palette selection and a selected pattern are all required. If any is
        // missing, null is returned and the current effect is left as it is.
        if (filter == null || !hasValidSelection() || patternAdapter == null || patternAdapter.getSelectedItem() == null) {
            return null;
        }
        final String paletteGuid = ((ColorItemAdapter.ColorItem) paletteAdapter.getSelectedItem()).getGuid();
        final String patternGuid = patternAdapter.getSelectedItem().getGuid();
        // No colour list is set, so the job carries only the mode and the two guids.
        final ApplyEffectCtrl.EffectJob job = applyEffectCtrl.newEffectBuilder(getBeautyMode())
                .setPatternGuid(patternGuid)
                .setPaletteGuid(paletteGuid)
                .build();
        try {
            // get() blocks until the job finishes. On interruption or failure the error is logged,
            // and this mode's effect is cleared before null is returned.
            applyEffectCtrl.apply(job).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e("EyeContactPanel", "apply lens", e);
            CameraBasePanel.clearEffect(camera, getBeautyMode());
            return null;
        }
        return filter;
    }

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return skuListener;
    }

    SkuPanel.SkuEventListener skuListener = new BaseSkuEventListener() {
        @Override
        public void sendFeatureRoomPageView() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.EyeColor).send();
        }
    };
}
