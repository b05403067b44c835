/*
 * Reads look panel settings from the YMK_PANEL_PREFERENCES store through one shared instance.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference;

/** Settings of the look panels. */
public final class PanelPreference extends PreferenceStore {
    private static final PanelPreference INSTANCE = new PanelPreference();

    private PanelPreference() {
        super("YMK_PANEL_PREFERENCES");
    }

    public static PanelPreference getInstance() {
        return INSTANCE;
    }

    /**
     * False until the flag is stored as true, so default looks show by default.
     */
    public boolean isDefaultLooksHidden() {
        return getBoolean("DEFAULT_LOOKS_HIDDEN", false);
    }
}
