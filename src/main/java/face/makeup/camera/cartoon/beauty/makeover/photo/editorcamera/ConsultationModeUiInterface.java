package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera;

/**
 * A consultation-mode camera screen that reacts while a panel slides its pattern menu in or out
 * (for example by moving its own bottom views along with it).
 */
public interface ConsultationModeUiInterface {
    /** The pattern menu starts to show (true) or hide (false). */
    void onPatternMenuAnimationStart(boolean visible);

    /** The pattern menu has finished showing (true) or hiding (false). */
    void onPatternMenuAnimationEnd(boolean visible);
}
