/*
 * Builds the "YMK_Click_FeatureRoom_Brand_Icon" event at version "8" from a SKU identifier and a
 * feature name; a null SKU is reported as "Sample Style".
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

public class FeatureRoomBrandIconClickEvent extends FlurryEvent {
    public FeatureRoomBrandIconClickEvent(String skuGuid, YMKFeatures.EventFeature feature) {
        super("YMK_Click_FeatureRoom_Brand_Icon");
        final Map<String, String> params = new HashMap<>();
        params.put("sku_guid", (skuGuid == null)? "Sample Style" : skuGuid);
        // feature must not be null, since its name is read without a check.
        params.put("FeatureName", feature.getFeatureName());
        params.put("ver", "8");
        addCommonParams(params);
    }
}
