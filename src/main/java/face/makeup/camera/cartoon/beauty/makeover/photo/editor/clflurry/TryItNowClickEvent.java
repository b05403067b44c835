package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * Same keys as the banner events. A null argument is dropped rather than sent.
 */
public class TryItNowClickEvent extends FlurryEvent {
    public TryItNowClickEvent(String type, String skuGuid, String skuItemGuid) {
        super("Clicks of Try it now");

        final Map<String, String> params = new HashMap<>();
        params.put("type", type);
        params.put("skuGUID", skuGuid);
        params.put("skuItemGUID", skuItemGuid);
        addCommonParams(params);
    }
}
