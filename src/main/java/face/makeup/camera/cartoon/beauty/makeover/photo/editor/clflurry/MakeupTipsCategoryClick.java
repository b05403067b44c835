/*
 * Builds the makeup-tips category click event, storing the category id as its decimal string under
 * "CategoryID".
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.HashMap;
import java.util.Map;

public class MakeupTipsCategoryClick extends FlurryEvent {
    public MakeupTipsCategoryClick(long j) {
        super("YMK_MakeupTipsCategory_Clicks");
        Map<String, String> map = new HashMap();
        map.put("CategoryID", String.valueOf(j));
        addCommonParams(map);
    }
}
