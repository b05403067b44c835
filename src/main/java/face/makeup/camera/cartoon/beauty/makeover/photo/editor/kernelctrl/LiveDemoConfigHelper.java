/*
 * Reads store-demo switches for the live cameras from a properties file through BaseConfigHelper,
 * which returns the defaults held in Config when a key is missing. The on/off features are all
 * gated by DemoMode, so a file that turns on ShowFps without DemoMode still shows no fps. The look
 * count, zoom level and filter map are not gated. The alias getters return the same values as
 * their base getters. One lazily created instance serves all callers.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The store-demo settings of the live cameras (a demo device cycles looks, shows fps, fixes the
 * zoom and focus, tunes the live filter). They are read from "live_demo.config" in the config
 * folder; without that file every demo feature is off.
 */
public final class LiveDemoConfigHelper extends BaseConfigHelper<LiveDemoConfigHelper.Config> {

    /**
     * Each constant's name is the key in the file, and its string is the value read when the file
     * lacks that key.
     */
    enum Config {
        DemoMode("false"),
        ShowFps("false"),
        LookCount("1"),
        ZoomLevel("1.0"),
        FocusMode("false"),
        FocusControl("false"),
        ContinuousFocus("false"),
        DemoFilter("false"),
        /** Live filter values as "name=value;name=value". */
        FilterConfig("");

        final String defaultValue;

        Config(String defaultValue) {
            this.defaultValue = defaultValue;
        }
    }

    private static final class Holder {
        static final LiveDemoConfigHelper INSTANCE = new LiveDemoConfigHelper();
    }

    public static LiveDemoConfigHelper getInstance() {
        return Holder.INSTANCE;
    }

    private LiveDemoConfigHelper() {
    }

    @Override
    String getConfigFileName() {
        return "live_demo.config";
    }

    @Override
    Class<Config> getConfigClass() {
        return Config.class;
    }

    @Override
    String getDefaultValue(Config key) {
        return key.defaultValue;
    }

    public boolean isDemoMode() {
        return getValue(Config.DemoMode, false);
    }

    public boolean isEnabled() {
        return isDemoMode();
    }

    public boolean isShowFps() {
        return isDemoMode() && getValue(Config.ShowFps, false);
    }

    public boolean isFpsVisible() {
        return isShowFps();
    }

    /** How many looks the demo cycles through (at least 1). */
    public int getLookCount() {
        // Clamped so that a stored 0 or negative count still gives 1; an unparsable value falls
        // back to 1 through getValue's NumberFormatException handling.
        return Math.max(1, getValue(Config.LookCount, 1));
    }

    public float getZoomLevel() {
        // Not gated by DemoMode, so a ZoomLevel in the file is returned even while demo mode is
        // off.
        return getValue(Config.ZoomLevel, 1.0f);
    }

    public boolean isFocusModeEnabled() {
        return isDemoMode() && getValue(Config.FocusMode, false);
    }

    public boolean isFocusControlEnabled() {
        return isDemoMode() && getValue(Config.FocusControl, false);
    }

    public boolean isContinuousFocusEnabled() {
        return isDemoMode() && getValue(Config.ContinuousFocus, false);
    }

    public boolean isDemoFilterEnabled() {
        return isDemoMode() && getValue(Config.DemoFilter, false);
    }

    public boolean hasFilterConfig() {
        return isDemoMode() && !getValue(Config.FilterConfig, "").isEmpty();
    }

    /** The live filter's demo values by name. */
    public Map<String, String> getFilterConfig() {
        Map<String, String> values = new LinkedHashMap<>();
        // Example: "smooth=40; tone = 2;bad;=x" gives {smooth=40, tone=2}. Pieces with no '=' or
        // an empty name (eq is 0) are skipped, and names and values are trimmed. A repeated name
        // overwrites the value but keeps its first position. An empty setting splits to [""] and
        // yields an empty map.
        for (String pair : getValue(Config.FilterConfig, "").split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        return values;
    }

    public Map<String, String> getDemoFilterConfig() {
        return getFilterConfig();
    }

    public Map<String, String> getFilterParameters() {
        return getFilterConfig();
    }

    public Map<String, String> getFilterSetting() {
        return getFilterConfig();
    }
}
