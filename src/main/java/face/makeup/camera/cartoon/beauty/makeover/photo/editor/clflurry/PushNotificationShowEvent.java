/*
 * Builds the "YMK_PushNotificationShow" event at version "1" from the notification id, the
 * provider's enum name and an initial id. It overrides skipInitialSource, so getCommonParams
 * leaves out the tracked initial_source and initial_id.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * Push notification show event.
 */
public final class PushNotificationShowEvent extends FlurryEvent {

    public PushNotificationShowEvent(
            final String nid, final com.pf.common.push.PushProvider provider,
            final String initialId, final String version) {
        super(
                "YMK_PushNotificationShow"
        );

        // provider must not be null, since name() is called on it directly.
        addPushParams(nid, provider.name(), initialId);
    }

    private void addPushParams(String nid, String provider, String initialId) {
        final Map<String, String> map = new HashMap<>();
        map.put("Nid", nid);
        map.put("Provider", provider);
        map.put("initial_id", initialId);
        map.put("ver", "1");
        addCommonParams(map);
    }

    @Override
    boolean skipInitialSource() {
        return true;
    }
}
