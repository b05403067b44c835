package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup;

import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;

/**
 * Starts the effect jobs of the live makeup panels on the current camera session.
 */
final class ApplyEffectFactory {
    private ApplyEffectFactory() {
    }

    /** A job builder for the mode's effect on the session's controller. */
    static ApplyEffectCtrl.EffectJobBuilder createJobBuilder(BeautyMode beautyMode) {
        return AppSession.getApplyEffectCtrl().newEffectBuilder(beautyMode);
    }
}
