/*
 * Builds the "YMK_PageView_AD_From_Room" analytics event, keying both GUID values by the feature
 * name when one is given.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.HashMap;
import java.util.Map;

public class AdFromRoomPageView extends FlurryEvent {
    public AdFromRoomPageView(String featureNameString, String str, String str2) {
        super("YMK_PageView_AD_From_Room");
        Map hashMap = new HashMap();
        // For featureNameString "Lipstick" the keys become "Lipstick_sku_guild" and
        // "Lipstick_item_guid"; a null or empty name adds nothing.
        if (!(featureNameString == null || featureNameString.isEmpty())) {
            hashMap.put(featureNameString + "_sku_guild", str);
            hashMap.put(featureNameString + "_item_guid", str2);
        }
        addCommonParams(hashMap);
    }
}
