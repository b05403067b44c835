/*
 * Logs which live-camera feature was used, with the feature's event name and a fixed page of
 * "livecam" added after the version params and before the common params.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

/**
 * YMK_Feature_Usage from the live camera panels: which feature was used.
 */
public class FeatureUsageEvent extends FlurryEvent {
    public FeatureUsageEvent(final YMKFeatures.EventFeature feature) {
        super("YMK_Feature_Usage", "1");
        final Map<String, String> params = versionParams();
        params.put("feature", feature.getFeatureName());
        params.put("page", "livecam");
        addCommonParams(params);
    }
}
