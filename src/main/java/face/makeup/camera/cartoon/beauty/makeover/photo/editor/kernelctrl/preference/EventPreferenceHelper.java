package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference;

/** State of an event look: whether event looks are on and whether one waits to be applied. */
public final class EventPreferenceHelper extends PreferenceStore {
    private static final EventPreferenceHelper INSTANCE = new EventPreferenceHelper();

    private EventPreferenceHelper() {
        super("YMK_EVENT_LOOK_PREFERENCES");
    }

    public static EventPreferenceHelper getInstance() {
        return INSTANCE;
    }

    public boolean isEventLookEnabled() {
        return getBoolean("EVENT_LOOK_ENABLED", false);
    }

    public boolean isLookPending() {
        return getBoolean("EVENT_LOOK_PENDING", false);
    }
}
