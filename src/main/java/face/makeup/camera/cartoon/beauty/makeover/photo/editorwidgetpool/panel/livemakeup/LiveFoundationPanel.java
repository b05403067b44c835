/*
 * Builds and applies a live-camera foundation effect, using beauty mode SKIN_TONER, from the
 * selected color table row. The job uses that row's color entry at the mode's default intensity
 * and its color pattern id. No pattern id is set on this job. A null entry clears the effect
 * instead, and the SKU listener reports the Foundation feature when the panel is shown.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup;

import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureHelper;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.MakeupSpecManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;

import java.util.Collections;

public final class LiveFoundationPanel extends BaseLiveMakeupPanel {

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.SKIN_TONER;
    }

    @Override
    void applyEffect() {
        int tableIndex = seekBarUnit.getSelectedIndex();
        YMKPrimitiveData.ColorEntry colorEntry = seekBarUnit.getColorEntry(tableIndex);

        // If the entry equals the manager's current SKIN_TONER color, the manager's instance is
        // used, so the intensity below is set on that object.
        YMKPrimitiveData.ColorEntry original = MakeupSpecManager.getInstance().getColor(getBeautyMode());
        if (original != null) {
            if (original.equals(colorEntry)) {
                colorEntry = original;
            }
        }

        if (colorEntry == null) {
            clearEffect();
            return;
        }

        // The default SKIN_TONER intensity always overrides the entry's own intensity.
        colorEntry.setIntensity(MakeupSpecManager.getDefaultIntensity(BeautyMode.SKIN_TONER));

        ApplyEffectCtrl.EffectJobBuilder jobBuilder = ApplyEffectFactory.createJobBuilder(getBeautyMode())
                .setColorPatternId(seekBarUnit.getPatternId(tableIndex))
                .setColors(Collections.singletonList(colorEntry));

        // This is called with the builder's first effect parameters before build(), so it runs
        // ahead of the job's creation.
        PanelDataCenter.applyEffectPattern(getBeautyMode(), jobBuilder.getEffectParams(0));

        ApplyEffectCtrl.ApplyEffectJob foundationJob = jobBuilder.build();

        // The job is applied asynchronously; eyelashesMenu receives the callback on any thread.
        FutureHelper.addCallback(AppSession.getApplyEffectCtrl().apply(foundationJob), eyelashesMenu, CallingThread.ANY);
    }

    @Override
    DataEditCenter.ColorSlotBase getEditor() {
        return DataEditCenterProvider.getSkinToner();
    }

    SkuPanel.SkuEventListener skuListener = new FoundationPanelListener(this);

    @Override
    public SkuPanel.SkuEventListener getSkuListener() {
        return skuListener;
    }

    @Override
    void onModeChanged(int newMode) {

    }

    @Override
    int getLayoutId() {
        return R.layout.panel_camera_livemakeup_foundation;
    }

}
