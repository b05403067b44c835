/*
 * Turns the selection in the live-camera eyelashes panel into one eyelash effect job. The selected
 * table row supplies the color entry and the color pattern id, and the selected banner supplies
 * the pattern id. The intensity is always the mode's default from MakeupSpecManager. A null color
 * clears the effect instead, and the SKU listener reports the Eyelashes feature when the panel is
 * shown.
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

public final class LiveEyelashesPanel extends BaseLiveMakeupPanel {

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LASHES;
    }

    @Override
    void applyEffect() {
        int tableIndex = seekBarUnit.getSelectedIndex();
        YMKPrimitiveData.ColorEntry colorEntry = seekBarUnit.getColorEntry(tableIndex);

        // If the entry equals the manager's current eyelash color, the manager's instance is used,
        // so setIntensity below changes that object.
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

        // pattern
        int bannerIndex = banners.getSelectedIndex();
        // A null filter listener leaves the job's pattern id null.
        BasePanel.EffectFilterListener effectFilterListener = banners.getFilterListener(bannerIndex);

        // There is no intensity bar here: the EYE_LASHES default replaces whatever intensity the
        // entry held.
        colorEntry.setIntensity(MakeupSpecManager.getDefaultIntensity(BeautyMode.EYE_LASHES));

        ApplyEffectCtrl.EffectJobBuilder jobBuilder = ApplyEffectFactory.createJobBuilder(getBeautyMode())
                .setPatternId(effectFilterListener != null ? effectFilterListener.patternId : null)
                .setColorPatternId(seekBarUnit.getPatternId(tableIndex))
                .setColors(Collections.singletonList(colorEntry));

        // This is called with the builder's first effect parameters before build(), so it runs
        // ahead of the job's creation.
        PanelDataCenter.applyEffectPattern(getBeautyMode(), jobBuilder.getEffectParams(0));

        ApplyEffectCtrl.ApplyEffectJob eyelashesJob = jobBuilder.build();

        // The job is applied asynchronously, with eyelashesMenu as the callback on any thread.
        FutureHelper.addCallback(AppSession.getApplyEffectCtrl().apply(eyelashesJob), eyelashesMenu, CallingThread.ANY);
    }

    @Override
    DataEditCenter.ColorSlotBase getEditor() {
        return DataEditCenterProvider.getEyeLashes();
    }

    SkuPanel.SkuEventListener skuListener = new EyelashesPanelListener(this);

    @Override
    public SkuPanel.SkuEventListener getSkuListener() {
        return skuListener;
    }

    @Override
    void onModeChanged(int newMode) {

    }

    @Override
    int getLayoutId() {
        return R.layout.panel_camera_livemakeup_eyelashes;
    }

}
