/*
 * Builds the "Clicks of Album from BannerPromo" event from a banner type and two SKU identifiers;
 * there is no version entry, and a null argument is dropped by addCommonParams.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.HashMap;
import java.util.Map;

public class AlbumBannerClickEvent extends FlurryEvent {
    public AlbumBannerClickEvent(String type, String skuGuid, String skuItemGuid) {
        super("Clicks of Album from BannerPromo");

        final Map<String, String> params = new HashMap<>();
        params.put("type", type);
        params.put("skuGUID", skuGuid);
        params.put("skuItemGUID", skuItemGuid);
        addCommonParams(params);
    }
}
