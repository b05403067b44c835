/*
 * Builds the live-cam brand icon impression event with SKU GUID, feature name and version "5".
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

public class LiveCamBrandIconImpression extends FlurryEvent {
    public LiveCamBrandIconImpression(String sku_guid, YMKFeatures.EventFeature featureName) {
        super("YMK_Impression_LiveCam_Brand_Icon");
        Map<String, String> map = new HashMap();
        // Null falls back to "Example Brand"; featureName, however, must be non-null because its
        // getter is called unguarded.
        if (sku_guid == null) {
            sku_guid = "Example Brand";
        }
        map.put("sku_guid", sku_guid);
        map.put("FeatureName", featureName.getFeatureName());
        map.put("ver", "5");
        addCommonParams(map);
    }
}
