/*
 * Builds the hair-cam brand icon impression event with a SKU GUID and version "2".
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.HashMap;
import java.util.Map;

public class HairCamBrandIconImpression extends FlurryEvent {
    public HairCamBrandIconImpression(String sku_guid) {
        super("YMK_Impression_HairCam_Brand_Icon");
        Map<String, String> map = new HashMap();
        // Null falls back to "Example Brand" so sku_guid is never absent.
        if (sku_guid == null) {
            sku_guid = "Example Brand";
        }
        map.put("sku_guid", sku_guid);
        map.put("ver", "2");
        addCommonParams(map);
    }
}
