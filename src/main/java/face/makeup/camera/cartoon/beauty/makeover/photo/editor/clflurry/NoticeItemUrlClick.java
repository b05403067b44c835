/*
 * Builds the notice item URL click event, storing the id as a decimal string under "Notice Item
 * ID".
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.HashMap;
import java.util.Map;

public class NoticeItemUrlClick extends FlurryEvent {
    public NoticeItemUrlClick(long j) {
        super("YMK_Notice_item_url_Clicks");
        Map<String, String> map = new HashMap();
        map.put("Notice Item ID", String.valueOf(j));
        addCommonParams(map);
    }
}
