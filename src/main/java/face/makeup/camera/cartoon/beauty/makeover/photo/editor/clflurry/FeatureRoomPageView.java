/*
 * Builds the feature-room page-view event carrying the feature name from eventFeature and version
 * "5"; a null eventFeature throws NullPointerException in the constructor.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

public class FeatureRoomPageView extends FlurryEvent {
    public FeatureRoomPageView(YMKFeatures.EventFeature eventFeature) {
        super("YMK_PageView_FeatureRoom");
        Map<String, String> map = new HashMap();
        map.put("FeatureName", eventFeature.getFeatureName());
        map.put("ver", "5");
        addCommonParams(map);
    }
}
