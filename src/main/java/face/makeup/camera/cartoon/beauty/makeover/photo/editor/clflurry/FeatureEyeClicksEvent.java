/*
 * Logs a YMK_Feature_Eye_Clicks event that carries only the feature's name under FeatureName, with
 * no ver key, before handing the map to addCommonParams.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

/**
 * YMK_Feature_Eye_Clicks
 */
public class FeatureEyeClicksEvent extends FlurryEvent {

    public FeatureEyeClicksEvent(final YMKFeatures.EventFeature feature) {
        super("YMK_Feature_Eye_Clicks");
        Map<String, String> params = new HashMap<>();
        params.put("FeatureName", feature.getFeatureName());
        addCommonParams(params);
    }
}
