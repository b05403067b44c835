/*
 * Reads feature flags from the YMK_FEATURE_PREFERENCES store through one shared instance; this
 * class only reads them.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference;

/** Features a server setting may switch off. */
public final class FeaturePreferenceHelper extends PreferenceStore {
    private static final FeaturePreferenceHelper INSTANCE = new FeaturePreferenceHelper();

    private FeaturePreferenceHelper() {
        super("YMK_FEATURE_PREFERENCES");
    }

    public static FeaturePreferenceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * False when the flag was never stored, so the shop stays on by default.
     */
    public boolean isShopDisabled() {
        return getBoolean("SHOP_DISABLED", false);
    }
}
