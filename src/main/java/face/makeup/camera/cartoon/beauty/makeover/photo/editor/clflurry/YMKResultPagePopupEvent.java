/*
 * Builds "YMK_Resultpage_Popup" through PopupEventBuilder. The builder's map first gets the
 * operation, then optional "event_id" and "card_used" values. send() passes the builder to the
 * private constructor, which adds version "5" and hands the same map to addCommonParams before
 * logging.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.HashMap;
import java.util.Map;

public class YMKResultPagePopupEvent extends FlurryEvent {
    public static class PopupEventBuilder {
        Map<String, String> mParams = new HashMap<>();

        public PopupEventBuilder(Operation operation) {
            operation.fillMap(mParams);
        }

        public PopupEventBuilder setEventId(String eventId) {
            // Calling this again replaces the earlier value, because the key stays the same.
            mParams.put("event_id", eventId);
            return this;
        }

        public PopupEventBuilder setCardUsed(String cardUsed) {
            mParams.put("card_used", cardUsed);
            return this;
        }

        public void send() {
            new YMKResultPagePopupEvent(this).log();
        }
    }

    private YMKResultPagePopupEvent(PopupEventBuilder builder) {
        super("YMK_Resultpage_Popup");
        // "ver" goes into the builder's own map, so the key is still there if the same builder is
        // sent again.
        builder.mParams.put("ver", "5");
        addCommonParams(builder.mParams);
    }

    public enum Operation {
        SHOW("show"),
        CANCEL("cancel"),
        SHARE("share"),
        ;

        final String name;

        Operation(String name) {
            this.name = name;
        }

        public void fillMap(Map<String, String> map) {
            map.put("operation", name);
        }
    }
}
