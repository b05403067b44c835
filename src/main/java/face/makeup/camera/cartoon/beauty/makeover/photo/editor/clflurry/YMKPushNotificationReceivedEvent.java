/*
 * Records a received push notification as "YMK_PushNotificationReceived". The two constructors
 * take either the library PushProvider with a FilteredReason enum, or the local Provider with a
 * plain reason string. Both turn these into strings and pass them to logReceived, which builds the
 * parameter map with version "4". The getCommonParams override hands back a new empty map.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.push.PushListener;

import java.util.HashMap;
import java.util.Map;

public class YMKPushNotificationReceivedEvent extends FlurryEvent {
    public enum Provider {
        GOOGLE("GOOGLE"),
        BAIDU("BAIDU"),
        APP("app"),;

        final String mName;

        Provider(String mName) {
            this.mName = mName;
        }

        public String getName() {
            return mName;
        }
    }

    public YMKPushNotificationReceivedEvent(String nId, com.pf.common.push.PushProvider provider, String initialId, PushListener.FilteredReason filteredReason) {
        super("YMK_PushNotificationReceived");
        // This uses the library enum's constant name, while the other constructor uses Provider's
        // label; for example, APP is sent as "app" rather than "APP".
        logReceived(nId, provider.name(), initialId, filteredReason.getName());
    }

    public YMKPushNotificationReceivedEvent(String nId, Provider provider, String initialId, String filteredReason) {
        super("YMK_PushNotificationReceived");
        logReceived(nId, provider.getName(), initialId, filteredReason);
    }

    private void logReceived(String nId, String provider, String initialId, String filteredReason) {
        Map<String, String> params = new HashMap<>();

        // Only Nid is skipped when null; the other values are put even if null, which HashMap
        // accepts.
        if (nId != null) {
            params.put("Nid", nId);
        }

        params.put("Provider", provider);
        params.put("initial_id", initialId);
        params.put("filteredReason", filteredReason);
        params.put("ver", "4");
        addCommonParams(params);
    }

    @Override
    public Map<String, String> getCommonParams() {
        // A new empty map is built on every call, so anything a caller puts into it is not kept.
        return new HashMap<>();
    }
}
