package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup;

import com.pf.makeupcam.camera.EffectSettings;
import com.pf.makeupcam.camera.MakeupSpecManager;

/**
 * The makeup the live camera currently applies, as kept by MakeupSpecManager.
 */
public final class LiveMakeupState {
    private LiveMakeupState() {
    }

    public static EffectSettings getSettings() {
        return MakeupSpecManager.getInstance().getSettings();
    }

    /**
     * The effect in use, or null when none is.
     */
    public static EffectSettings.Effect getCurrentEffect() {
        EffectSettings settings = getSettings();
        return settings == null ? null : settings.getEffect();
    }
}
