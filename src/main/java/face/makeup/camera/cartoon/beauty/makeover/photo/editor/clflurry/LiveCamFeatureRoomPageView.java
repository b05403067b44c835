/*
 * Builds the live-cam feature-room page-view event with version "2".
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

public class LiveCamFeatureRoomPageView extends FlurryEvent {
    public LiveCamFeatureRoomPageView(YMKFeatures.EventFeature liveCamFeatureType) {
        super("YMK_LiveCam_PageView_FeatureRoom");
        Map<String, String> map = new HashMap();
        // Uses getLiveCamFeatureName rather than getFeatureName, under the lower-case key
        // "feature_name".
        map.put("feature_name", liveCamFeatureType.getLiveCamFeatureName());
        map.put("ver", "2");
        addCommonParams(map);
    }
}
