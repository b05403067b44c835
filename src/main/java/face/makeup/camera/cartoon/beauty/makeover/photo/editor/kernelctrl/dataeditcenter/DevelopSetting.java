package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter;

import java.util.EnumMap;
import java.util.Map;

/**
 * The photo "develop" setting: the colour filter (look effect) applied over the makeup and its
 * strength. The shared default instance carries the key the develop cache is stored under.
 */
public class DevelopSetting {
    /** The colour filters of the effect panel. */
    public enum GPUImageFilterParamType {
        None,
        CLAestheticColor,
        CLBlackWhiteColor,
        CLCandyColor,
        CLCoolColor,
        CLElegantColor,
        CLForestColor,
        CLFreshColor,
        CLGentleColor,
        CLLightColor,
        CLRedColor,
        CLRetroColor,
        CLSoftlightColor,
        CLVintageColor,
        CLWarmColor
    }

    private static final DevelopSetting DEFAULT = new DevelopSetting();
    private static final String DEVELOP_KEY = "develop_v1";

    private final Map<GPUImageFilterParamType, Float> strengths = new EnumMap<>(GPUImageFilterParamType.class);
    private GPUImageFilterParamType filter = GPUImageFilterParamType.None;

    public DevelopSetting() {
    }

    public DevelopSetting(DevelopSetting other) {
        filter = other.filter;
        strengths.putAll(other.strengths);
    }

    public static DevelopSetting getInstance() {
        return DEFAULT;
    }

    /** The key the develop results are cached under; it changes when their format changes. */
    public String getDevelopKey() {
        return DEVELOP_KEY;
    }

    public GPUImageFilterParamType getFilter() {
        return filter;
    }

    public void setFilter(GPUImageFilterParamType filter, float strength) {
        this.filter = filter != null ? filter : GPUImageFilterParamType.None;
        strengths.put(this.filter, strength);
    }

    public float getStrength(GPUImageFilterParamType type) {
        Float s = strengths.get(type);
        return s == null ? 0f : s;
    }

    public boolean hasFilter() {
        return filter != GPUImageFilterParamType.None;
    }
}
