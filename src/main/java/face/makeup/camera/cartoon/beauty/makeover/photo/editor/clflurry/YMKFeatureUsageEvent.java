/*
 * Logs which editing feature was used as a YMK_Feature_Usage event; the page is always
 * "featureroom", and the feature is its event name.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.Map;

/**
 * YMK_Feature_Usage from the photo editor's feature room.
 */
public class YMKFeatureUsageEvent extends FlurryEvent {
    public YMKFeatureUsageEvent(final YMKFeatures.EventFeature feature) {
        super("YMK_Feature_Usage", "1");
        final Map<String, String> params = versionParams();
        params.put("feature", feature.getFeatureName());
        params.put("page", "featureroom");
        addCommonParams(params);
    }
}
