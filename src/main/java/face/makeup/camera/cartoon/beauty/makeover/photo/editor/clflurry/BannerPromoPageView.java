/*
 * Builds the "BannerPromoPageView" analytics event from a type and two SKU GUIDs, passed through
 * unchanged under fixed keys before the map goes to addCommonParams.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.HashMap;
import java.util.Map;

public class BannerPromoPageView extends FlurryEvent {
    public BannerPromoPageView(String eventType, String skuGUID, String skuItemGUI) {
        super("BannerPromoPageView");
        Map hashMap = new HashMap();
        hashMap.put("type", eventType);
        hashMap.put("skuGUID", skuGUID);
        hashMap.put("skuItemGUID", skuItemGUI);
        addCommonParams(hashMap);
    }
}
