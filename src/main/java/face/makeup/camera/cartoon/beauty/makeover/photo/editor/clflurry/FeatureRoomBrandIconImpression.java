/*
 * Builds the feature-room brand icon impression event with SKU GUID, feature name and version "8".
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

public class FeatureRoomBrandIconImpression extends FlurryEvent {
    public FeatureRoomBrandIconImpression(String sku_guid, YMKFeatures.EventFeature eventFeature) {
        super("YMK_Impression_FeatureRoom_Brand_Icon");
        Map<String, String> map = new HashMap();
        // A null sku_guid is replaced with "Example Brand", so the key is always present; an empty
        // string is kept as is.
        if (sku_guid == null) {
            sku_guid = "Example Brand";
        }
        map.put("sku_guid", sku_guid);
        // eventFeature must be non-null, since getFeatureName is called on it unguarded.
        map.put("FeatureName", eventFeature.getFeatureName());
        map.put("ver", "8");
        addCommonParams(map);
    }
}
