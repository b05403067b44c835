package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel;

import android.support.annotation.Nullable;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.pf.makeupcam.camera.ApplyEffectCtrl;

/**
 * Builds the job that clears every makeup feature of the live filter before a whole look is
 * applied.
 */
public final class EffectResetHelper {
    private EffectResetHelper() {
    }

    public static ApplyEffectCtrl.EffectJob createResetJob(@Nullable final CLMakeupLiveFilter filter) {
        return new ApplyEffectCtrl.EffectJob() {
            @Override
            public void apply() {
                if (filter == null) {
                    return;
                }
                for (CLMakeupLiveFilter.MakeupLiveFeatures feature : CLMakeupLiveFilter.MakeupLiveFeatures.values()) {
                    filter.setFeature(feature, 0, false);
                }
            }
        };
    }
}
