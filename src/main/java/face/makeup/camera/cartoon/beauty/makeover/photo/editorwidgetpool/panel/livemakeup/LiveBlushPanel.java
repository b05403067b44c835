/*
 * Applies live blush. applyEffect takes the selected colour from seekBarUnit and the selected
 * pattern from banners, and sets the default blush intensity. It then builds an effect job
 * carrying the pattern key, the palette id and that one colour. The pattern is recorded through
 * PanelDataCenter and the job is submitted to ApplyEffectCtrl without waiting, with eyelashesMenu
 * as the callback. A missing colour resets the effect instead.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup;

import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureHelper;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.MakeupSpecManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.LiveCamFeatureRoomPageView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;

import java.util.Collections;

public final class LiveBlushPanel extends BaseLiveMakeupPanel {

    /**
     * The only added behaviour on retry is logging a feature page view for Blush.
     */
    SkuPanel.SkuEventListener listener = new BasePanelListener() {
        @Override
        public void onRetry() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Blush).log();
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.BLUSH;
    }

    @Override
    void onTabChanged(int position){

    }

    @Override
    void applyEffect() {
        int newColorPosition = seekBarUnit.getSelectedPosition();
        YMKPrimitiveData.ColorEntry newColor = seekBarUnit.getColor(newColorPosition);
        final YMKPrimitiveData.ColorEntry oldColor = MakeupSpecManager.getInstance().getColor(this.getBeautyMode());
        // When the colours are equal, the instance from MakeupSpecManager is kept, so the
        // setIntensity call below changes that instance instead of the seek bar's copy.
        if (oldColor != null && oldColor.equals(newColor)) {
            newColor = oldColor;
        }

        // A null colour at the selected position clears the blush and skips building a job.
        if (newColor == null) {
            this.resetEffect();
            return;
        }
        int position = banners.getSelectedPosition();
        // banners may give no item, in which case the pattern key is null.
        PatternItemView.PatternInfo patternInfo = banners.getItem(position);
        // Any earlier intensity on the entry is overwritten with the blush default every time the
        // effect is applied.
        newColor.setIntensity(MakeupSpecManager.getDefaultIntensity(BeautyMode.BLUSH));

        ApplyEffectCtrl.EffectJobBuilder jobBuilder = (ApplyEffectFactory
                .createJobBuilder(getBeautyMode()))
                .setPatternKey(patternInfo != null ? patternInfo.key : null)
                .setPaletteId(seekBarUnit.getPaletteId(newColorPosition))
                .setColors(Collections.singletonList(newColor));
        // The pattern is recorded from the builder's first effect parameter before the job is
        // built.
        PanelDataCenter.applyEffectPattern(getBeautyMode(), jobBuilder.getEffectParam(0));
        ApplyEffectCtrl.EffectJob job = jobBuilder.build();

        // CallingThread.ANY lets the callback run on whatever thread completes the future.
        FutureHelper.addCallback(AppSession.getApplyEffectCtrl().submit(job), eyelashesMenu, CallingThread.ANY);
    }

    @Override
    DataEditCenter.ColorSlotBase getDataEditor() {
        return DataEditCenterProvider.getBlush();
    }

    @Override
    int getLayoutRes() {
        return R.layout.panel_camera_livemakeup_blush;
    }

    @Override
    public SkuPanel.SkuEventListener getListener() {
        return listener;
    }
}
