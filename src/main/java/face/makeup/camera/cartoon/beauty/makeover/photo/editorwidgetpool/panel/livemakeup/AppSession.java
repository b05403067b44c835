package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup;

import com.pf.makeupcam.camera.ApplyEffectCtrl;

/**
 * The live camera session the makeup panels apply their effects to. The panels register the
 * camera's effect controller when they are created on a camera (BaseLiveMakeupPanel).
 */
final class AppSession {
    private static volatile ApplyEffectCtrl applyEffectCtrl;

    private AppSession() {
    }

    /** The effect controller of the camera now showing; fails when no camera registered one. */
    static ApplyEffectCtrl getApplyEffectCtrl() {
        ApplyEffectCtrl ctrl = applyEffectCtrl;
        if (ctrl == null) {
            throw new IllegalStateException("no live camera session");
        }
        return ctrl;
    }

    static void setApplyEffectCtrl(ApplyEffectCtrl ctrl) {
        if (ctrl != null) {
            applyEffectCtrl = ctrl;
        }
    }
}
