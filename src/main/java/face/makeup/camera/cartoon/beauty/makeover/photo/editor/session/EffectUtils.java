package face.makeup.camera.cartoon.beauty.makeover.photo.editor.session;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.SessionStateHolder;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;

/**
 * The editing session's effect state: which image is edited, the color effect laid over the
 * makeup, and whether the session has unsaved edits.
 */
public final class EffectUtils {
    public static final EffectUtils INSTANCE = new EffectUtils();

    private static volatile DataEditCenter sessionData;

    private EffectUtils() {
    }

    /** The state holder of the image being edited. */
    public static SessionStateHolder getManager() {
        return StatusManager.getInstance().getCurrentImageState();
    }

    /** The id of the image being edited. */
    public static long getImageId() {
        return StatusManager.getInstance().getCurrentImageId();
    }

    /** The image whose export format applies to the current effect (the edited image). */
    public static long getCurrentEffect() {
        return getImageId();
    }

    public static long getFormatId() {
        return getImageId();
    }

    /** Marks the session as having (or not having) edits that are not saved yet. */
    public static void setEdited(boolean edited) {
        StatusManager.getInstance().setSaved(!edited);
    }

    /** Keeps the panel's session data as the session's current edits. */
    public static void saveSession(DataEditCenter data) {
        sessionData = data;
        setEdited(true);
    }

    /** The session data last kept by saveSession, or null. */
    public static DataEditCenter getSavedSession() {
        return sessionData;
    }

    /** The color effect the next tasks lay over the makeup. */
    public static Object getCurrent() {
        return BeautifierTaskManager.getInstance().getEffect();
    }

    public static void apply(Object effect) {
        BeautifierTaskManager.getInstance().setEffect(effect);
    }

    /** The effect of a fresh session: none. */
    public Object getDefaultEffect() {
        return null;
    }

    /** The hair dye mask detection settings of the session: none beyond the defaults. */
    public Object getHairDyeMaskParams() {
        return null;
    }
}
