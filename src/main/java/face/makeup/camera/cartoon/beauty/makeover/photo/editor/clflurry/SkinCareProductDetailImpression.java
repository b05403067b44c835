/*
 * Builds the skin-care product detail impression event with the value from SkinCareFeatureName, a
 * guid and version "1"; skinCareFeatureName must be non-null.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.HashMap;
import java.util.Map;

public class SkinCareProductDetailImpression extends FlurryEvent {
    public SkinCareProductDetailImpression(SkinCareFeatureName skinCareFeatureName, String str) {
        super("YMK_Impression_SkinCare_Product_Detail");
        Map<String, String> map = new HashMap();
        map.put("FeatureName", skinCareFeatureName.getValue());
        map.put("guid", str);
        map.put("ver", "1");
        addCommonParams(map);
    }
}
