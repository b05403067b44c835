/*
 * Builds the look-info page-view event carrying a single look_guid value, stored as given even if
 * null.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.HashMap;
import java.util.Map;

public class LookInfoPageView extends FlurryEvent {
    public LookInfoPageView(String str) {
        super("YMK_PageView_LookInfo");
        Map<String, String> map = new HashMap();
        map.put("look_guid", str);
        addCommonParams(map);
    }
}
