package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference;

/** App-wide flags kept in their own SharedPreferences file. */
public final class AppPreferences extends PreferenceStore {
    private static final AppPreferences INSTANCE = new AppPreferences();

    private AppPreferences() {
        super("YMK_APP_PREFERENCES");
    }

    public static AppPreferences getInstance() {
        return INSTANCE;
    }
}
