/*
 * Builds the notification click event with notification id, provider, initial id and version "4".
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.HashMap;
import java.util.Map;

public class NotificationClick extends FlurryEvent {
    public NotificationClick(String str, String str2, String str3) {
        super("YMK_Notification_Clicks");
        Map<String, String> map = new HashMap();
        // Nid is left out when null; initial_id and Provider are stored even if null.
        if (str != null) {
            map.put("Nid", str);
        }
        map.put("initial_id", str3);
        map.put("Provider", str2);
        map.put("ver", "4");
        addCommonParams(map);
    }

    /**
     * Returns a fresh empty map on every call, replacing whatever common parameters the base class
     * would supply.
     */
    @Override
    public Map<String, String> getCommonParams() {
        return new HashMap();
    }
}
